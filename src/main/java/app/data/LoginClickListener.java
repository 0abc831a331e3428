/*
 * Opens the Login screen through a hidden tap sequence, and only when the two string resources
 * compare equal. Each click then increments Launch.logoTaps.
 */
package app.data;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.Launch;
import dev.NewTouch.NTYC.Login;

public class LoginClickListener implements View.OnClickListener {
	
	public final Launch launch;

	
	public LoginClickListener(Launch launch) {
		this.launch=launch;
	}
	
		@Override
		public void onClick(View view) {

		if(TextUtils.equals(launch.getString(R.string.const_is_with_teacher_Yes ),launch.getString(R.string.s_is_with_teacher))){

			// The click that finds the count at 3, which is the fourth counted click, starts
			// Login. The count keeps rising afterwards.
			if(launch.logoTaps==3){
				Intent i=new Intent(launch,Login.class);
				launch.startActivity(i);
			}
			launch.logoTaps++;
		}
			
						
		}
	}
