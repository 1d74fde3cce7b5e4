package id.gits.Hospital.Singapore;

import static org.junit.Assert.assertEquals;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashWithGpsFixOpensMainScreenWithTabs() {
		HospitalPixActivity main = AppHost.launch();
		ActionBar bar = main.getSupportActionBar();
		assertEquals(6, bar.getTabCount());
		assertEquals("Near", bar.getTabAt(0).getText());
		assertEquals("More", bar.getTabAt(5).getText());
	}
}
