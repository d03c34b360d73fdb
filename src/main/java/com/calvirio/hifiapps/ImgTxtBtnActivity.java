/*
 * Shows a two-button menu that starts either the delay/latency test or the guided measurement.
 * onCreate inflates the layout and binds each button to a private method, which builds an explicit
 * intent for its target screen and launches it.
 */
package com.calvirio.hifiapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.calvirio.sp_setup.R;

/**
 ***********************************************************************************************
 *
 * Offers two choices: the delay/latency test or the guided measurement.
 *
 ***********************************************************************************************
 */
///////////////////////////////////////////////////////////////////////////////////////////////////
public class ImgTxtBtnActivity extends AppCompatActivity
{
    private static final String TAG = ImgTxtBtnActivity.class.getSimpleName();

    private void openDelayLatencyTest(View v)
    {
        Intent intent = new Intent(this, DelayLTActivity.class );
        // NO_HISTORY keeps the started screen out of the back stack once the user leaves it.
        // EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
        intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY |
                         Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
        startActivity( intent );
    }

 /////////////////////////////////////////////////////////////////
	    
    private void openGuidedMeasurement(View v)
	{
		Intent intent = new Intent( this, GuidedMeasurementActivity.class );
		// Passes MainActivity's mode constant under MainActivity's extra key. The flags below
		// match the latency test's, so this screen is also kept out of history and recents.
		intent.putExtra( MainActivity.EXTRA_MEASUREMENT_MODE, MainActivity.MODE_PHASE_WITH_INTRO);
		intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY |
						 Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
		startActivity( intent );		
	}
	
///////////////////////////////////////////////////////////////////////////////////// 
   
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_img_txt_btn );
        Button button1 = findViewById( R.id.buttonDlgImgTxt1);
        Button button2 = findViewById( R.id.buttonDlgImgTxt2);
	    
        // The lambdas pass the clicked view on, but neither target method reads it.
        button1.setOnClickListener( (v) -> { openDelayLatencyTest( v ); });
        button2.setOnClickListener( (v) -> { openGuidedMeasurement( v ); });
    }

    ///////////////////////////////////////////////////////////////////////////////
 }
