package com.torrorix.kd;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.activity.MainActivity;
import com.torrorix.kd.bean.KeyItem;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends KdTestBase {

	@Test
	public void startShowsBrandsSortedByInitial() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() > 2);
		assertEquals("Audi", ((KeyItem) list.getItemAtPosition(1)).getName());
	}
}
