/*
 * Shows the info screen; it only inflates the activity_info layout and adds no behavior.
 */
package zenrero.ferarobo02_trial;

import android.app.Activity;
import android.os.Bundle;

public class InfoActivity extends Activity {
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		

	}

}
