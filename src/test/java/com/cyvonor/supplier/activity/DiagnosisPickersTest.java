/*
 * Tests three prescription pickers, each built as its own activity for a signed-in doctor. The
 * diagnosis picker joins grid picks and search picks with commas, the department picker returns a
 * name and an id, and the advice picker merges the preset advice from its launch extras with new
 * picks. Each test reads the result back from the activity's result Intent through the Robolectric
 * shadow.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pickers of a prescription: diagnosis, department and the doctor's advice. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisPickersTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	@Test
	public void diagnosisFromTheListAndFromASearch() throws Exception {
		Activity activity = Robolectric.buildActivity(DoctorDiagnosisActivity.class).setup().get();
		activity.findViewById(R.id.tv_opt_confirm).performClick();
		// Confirming with nothing chosen shows a prompt dialog instead of setting a result.
		assertEquals("请输入诊断", AppTestSupport.dialogText());
		((GridView) AppTestSupport.row((ListView) activity.findViewById(R.id.listView1), "慢性病").findViewById(R.id.gridView1))
				.performItemClick(null, 1, 1);
		// Typing 风 into the search box fills listView2 with matches, and 风寒感冒 is clicked there.
		AppTestSupport.type(activity, R.id.et_search, "风");
		AppTestSupport.clickRow((ListView) activity.findViewById(R.id.listView2), "风寒感冒");
		activity.findViewById(R.id.tv_opt_confirm).performClick();
		// Picks are joined in the order they were made, with a comma and no space: first the grid
		// pick at position 1 of the 慢性病 row, then the searched 风寒感冒.
		assertEquals("糖尿病,风寒感冒", shadowOf(activity).getResultIntent().getStringExtra("selectedDisgnosis"));
	}

	@Test
	public void departmentPickReturnsItsId() throws Exception {
		Activity activity = Robolectric.buildActivity(DepartmentSelectActivity.class).setup().get();
		// Looking up the 全部科室 row first checks that the list has been filled before 儿科 is clicked.
		AppTestSupport.row((ListView) activity.findViewById(R.id.lv_department), "全部科室");
		AppTestSupport.clickRow((ListView) activity.findViewById(R.id.lv_department), "儿科");
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("儿科", result.getStringExtra("name"));
		assertEquals("102", result.getStringExtra("departmentId"));
	}

	@Test
	public void adviceKeepsTheChoicesAndTheTakeTime() {
		Activity activity = Robolectric.buildActivity(DoctorAdviceActivity.class, new Intent().putExtra("advices", "忌辛辣")
				.putExtra("takeTime", "饭后一小时")).setup().get();
		((GridView) activity.findViewById(R.id.gv_advice)).performItemClick(null, 3, 3);
		((GridView) activity.findViewById(R.id.gv_taketime)).performItemClick(null, 2, 2);
		AppTestSupport.type(activity, R.id.et_other_advice, " 多喝水 ");
		activity.findViewById(R.id.tv_save).performClick();
		Intent result = shadowOf(activity).getResultIntent();
		// The preset 忌辛辣 from the extras is kept and grid position 3 adds 忌烟酒, giving 忌辛辣,忌烟酒,
		// while the take-time pick at position 2 replaces the preset 饭后一小时 with 空腹服.
		assertEquals("忌辛辣,忌烟酒", result.getStringExtra("advices"));
		assertEquals("空腹服", result.getStringExtra("takeTime"));
		// The spaces typed around the other advice are trimmed from the returned text.
		assertEquals("多喝水", result.getStringExtra("otherAdvices"));
	}
}
