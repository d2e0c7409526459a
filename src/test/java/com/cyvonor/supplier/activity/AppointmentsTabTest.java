/*
 * Opens the main screen for doctor d10001 as the splash screen starts it, switches to the
 * appointments tab and checks each day's bookings against the backend's data. Orders load on
 * worker threads, so every check polls the main looper. The day grid is read by position, with
 * child 0 taken as today.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsTabTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	@Test
	public void eachDayShowsItsAppointments() throws Exception {
		AppTestSupport.signIn("d10001");
		// The next line clicks child 4 of the tab bar, which brings up the appointment list and
		// day grid.
		final IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("fromSplash", true)).setup().get();
		((ViewGroup) activity.findViewById(R.id.ll_tabs)).getChildAt(4).performClick();
		// The list view exists only once the tab's content is built, so it is looked up inside the
		// wait.
		AppTestSupport.waitUntil("today's appointments", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(R.id.listview);
				return list != null && AppTestSupport.texts(list).contains("李四");
			}
		});
		final ListView list = (ListView) activity.findViewById(R.id.listview);
		assertEquals(Arrays.asList("市第一人民医院", "A0001#", "张三", "男", "13900000001", "A0002#", "李四", "女", "13900000002"),
				AppTestSupport.texts(list));

		Calendar day = Calendar.getInstance();
		// Two days on, to match grid position 2 below.
		day.add(Calendar.DAY_OF_MONTH, 2);
		GridView days = (GridView) activity.findViewById(R.id.gridview);
		days.performItemClick(days.getChildAt(2), 2, 0);
		AppTestSupport.waitUntil("the appointments two days on", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(list).contains("王五");
			}
		});
		assertEquals(Arrays.asList("市第一人民医院", "A0003#", "王五", "男", "13900000003"), AppTestSupport.texts(list));
		// Calendar months count from zero, so a March day gives 2+1=3 here.
		String label = day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日";
		assertTrue(AppTestSupport.texts(activity.findViewById(R.id.fl_content)).toString().contains(label + " , 周"));
		// The day's request carries the date as yyyy-MM-dd and went over TLS.
		assertTrue(AppTestSupport.logged("getDoctorOrders", "doctorAccountNo=d10001",
				"searchDate=" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), "https"));

		// tomorrow has none
		days.performItemClick(days.getChildAt(1), 1, 0);
		// Tomorrow, at position 1, has no bookings, so the list ends up with no text at all.
		AppTestSupport.waitUntil("an empty day", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(list).isEmpty();
			}
		});
	}
}
