/*
 * Runs the ringing-alarm screen: a clock that updates itself, an animated bell and waves, a tap
 * target that snoozes and a sliding switch that stops both the alarm and the recorder.
 * onActivityCreated makes the window show over the lock screen, turn the screen on and keep it on,
 * hides the toolbar back button and registers a local receiver for
 * AlarmService.ACTION_FINISH_ACTIVITY, which finishes the activity. onResume starts ClockTask, a
 * RepeatingTask that reposts itself on the fragment's handler until cancelled. onDestroy cancels
 * that task and unregisters the receiver.
 */
package com.mivolia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.R;
import com.mivolia.ToolbarActivity;
import com.mivolia.core.TimeFormatter;
import com.mivolia.services.AlarmService;
import com.mivolia.services.RecorderService;
import com.mivolia.timing.RepeatingTask;
import com.mivolia.widgets.SlidingSwitch;

public class AlarmFragment extends BaseFragment
{
  private TextView timeView;
  private TextView snoozeView;
  private SlidingSwitch slidingSwitch;
  private ImageView waveLeft;
  private ImageView waveRight;
  private ImageView bellView;

  /**
   * A no-argument Handler is bound to the looper of the thread that builds the fragment, so
   * ClockTask's updates to timeView run on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Created lazily on the first resume and then reused, so every resume restarts the same task.
   */
  private ClockTask clockTask;

  private final View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick( View view )
    {
      // Only main_view_alarm is handled; a click from any other view id that gets this listener
      // does nothing.
      switch( view.getId() )
      {
        case R.id.main_view_alarm:
          AlarmService.snoozeAlarm( getActivity() );
          break;
      }
    }
  };

  private final SlidingSwitch.OnSlideListener switchListener = new SlidingSwitch.OnSlideListener()
  {

    @Override
    public void onSlide()
    {
      // Stops the alarm first and then asks RecorderService to stop; both are static calls that
      // take the activity as context.
      AlarmService.stopAlarm( getActivity() );
        RecorderService.requestStop( getActivity() );
    }
  };

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
  {
    View rootView = inflater.inflate( R.layout.fragment_alarm, container, false );

    this.timeView = (TextView)rootView.findViewById( R.id.textView_time );
    this.snoozeView = (TextView)rootView.findViewById( R.id.text_snooze );
    this.slidingSwitch = (SlidingSwitch)rootView.findViewById( R.id.sliding_switch );
    waveLeft = (ImageView)rootView.findViewById( R.id.image_wave_left );
    waveRight = (ImageView)rootView.findViewById( R.id.image_wave_right);
    bellView = (ImageView)rootView.findViewById( R.id.image_bell );

    // Each view loads its own Animation instance from the resource, so the two waves and the bell
    // animate independently.
    waveLeft.startAnimation( AnimationUtils.loadAnimation(getContext(), R.anim.fragment_animation_fading) );
    waveRight.startAnimation( AnimationUtils.loadAnimation(getContext(), R.anim.fragment_animation_fading) );
    bellView.startAnimation( AnimationUtils.loadAnimation(getContext(), R.anim.fragment_animation_shaking) );

    return rootView;
  }

  @Override
  public void onViewCreated( View view, Bundle savedInstanceState )
  {
    // Attaches the shared click listener to every id in this array; the array currently holds only
    // main_view_alarm.
    for( int id : new int[]{R.id.main_view_alarm} )
    {
      view.findViewById( id ).setOnClickListener( clickListener );
    }

    this.slidingSwitch.setEventListener( switchListener );
  }

  @Override
  public void onActivityCreated( Bundle savedInstanceState )
  {
    super.onActivityCreated( savedInstanceState );

    Window window = getActivity().getWindow();
    // These flags let the alarm screen appear over the lock screen without unlocking and hide the
    // status bar.
    window.addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_FULLSCREEN );
    // Wakes the screen when the window is shown and keeps it lit while the window is visible.
    window.addFlags( WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

    if( getActivity() instanceof ToolbarActivity )
    {
      ((ToolbarActivity)getActivity()).setBackButtonVisible( false );
    }

    // Must be paired with the unregister in onDestroy; the receiver object is a field, so the same
    // instance is used for both calls.
    LocalBroadcastManager.getInstance( getActivity() )
            .registerReceiver( alarmReceiver, new IntentFilter( AlarmService.ACTION_FINISH_ACTIVITY ) );
  }

  @Override
  public void onResume()
  {
    super.onResume();

    if( clockTask == null )
      clockTask = new ClockTask( handler );

    clockTask.start();
  }

  @Override
  public void onDestroy()
  {
    if(clockTask != null)
    {
        clockTask.cancel();
    }

    LocalBroadcastManager.getInstance( getActivity() ).unregisterReceiver( alarmReceiver );

    super.onDestroy();
  }

  @Override
  public boolean onBackPressed()
  {


    // Returns true unconditionally and takes no other action on back press.
    return true;
  }

  private class ClockTask extends RepeatingTask
  {
    public ClockTask( Handler handler )
    {
      super( handler );
    }

    @Override
    public void run()
    {
      // Drops any pending post of this task first, so calling start while a run is still queued
      // does not leave two repeating chains.
      getHandler().removeCallbacks( this );

      // A cancelled task returns here without reposting, which ends the chain.
      if( isCancelled() )
      {
        return;
      }

      AlarmFragment.this.timeView.setText( TimeFormatter.formatTime( System.currentTimeMillis() ) );

      // Reposts this task after RepeatingTask's delay, so the clock keeps ticking while the task
      // is not cancelled.
      startDelayed();
    }
  }

  private final BroadcastReceiver alarmReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      // The filter only admits this action, but the check means any other action reaching the
      // receiver is ignored.
      if( AlarmService.ACTION_FINISH_ACTIVITY.equals( intent.getAction() ) )
      {
        finishActivity();
      }
    }
  };
}
