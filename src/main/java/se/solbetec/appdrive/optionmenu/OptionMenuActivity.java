/*
 * Base activity for the app's screens that builds the title area, the options menu and the status
 * wheel icon. Below API 14 it installs a custom title layout and looks up its views; from API 14
 * on it styles the action bar. A subclass sets layoutId, and mainActivity for the main screen,
 * before onCreate runs. Those two values choose the content view, whether a menu appears and
 * whether status broadcasts are acted on. While resumed, a StatusReceiver is registered, and the
 * wheel icon is refreshed on each resume.
 */
package se.solbetec.appdrive.optionmenu;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.AppMainActivity;
import se.solbetec.appdrive.AppService;
import se.solbetec.appdrive.widget.WidgetProvider;
import se.solbetec.apprite.R;
import se.solbetec.util.AppInfo;
import se.solbetec.util.Logger;
import se.solbetec.util.PreferenceStore;
import se.solbetec.util.TelephonyHelper;

public abstract class OptionMenuActivity extends Activity implements View.OnKeyListener
{
	private final static String logTag = OptionMenuActivity.class.getSimpleName();
	/**
	 * Created on the first resume and then kept. It is registered in each onResume and
	 * unregistered in onPause, so registrations pair up.
	 */
	private StatusReceiver statusReceiver;
    protected Button settingButton;
    protected Button overflowButton;
    protected TextView secondaryTitle;
    protected ImageView backButton;
    protected LinearLayout backArea;
	/**
	 * Found only on the custom-title path below API 14. Otherwise it stays null, and
	 * updateWheelIcon works on the action bar instead.
	 */
	public ImageView modeIcon;
	
	/**
	 * Non-null marks the main screen: up navigation is turned off, and StatusReceiver refreshes
	 * the status icons.
	 */
	public AppMainActivity mainActivity;
	/**
	 * Must hold a layout resource before onCreate. The default -1 logs an error, and 0 skips setup
	 * silently; in both cases this class sets no content view.
	 */
	public int layoutId = -1;

	/**
	 * Picks the wheel icon from service and device state: white when the service is not running or
	 * devices are disabled, otherwise green if AppAdmin.meetsConditions holds and red if not. For
	 * example, a running service with devices enabled but conditions unmet gives red. Widgets are
	 * then refreshed with the same running state.
	 */
	public static void updateWheelIcon(ImageView imageView, Activity context)
	{
		boolean isServiceRunning = AppService.isServiceRunning(context);

		// Below API 14 the icon goes into imageView, which may be null. From API 14 on, imageView
		// is ignored and the action bar icon is set.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if(imageView != null)
			{
				/* Set icon on the custom title bar (API < 14) */
				boolean isDevicesDisabled = PreferenceStore.getBoolean(context, "gBtDisableDevicesKey", OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);
				if(!(isServiceRunning) || isDevicesDisabled)
				{
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageResource(R.drawable.ic_action_wheel_white);
				}
				else
				{
					imageView.setVisibility(View.VISIBLE);
					if(AppAdmin.meetsConditions(context, isServiceRunning))
	                {
	                	imageView.setImageResource(R.drawable.ic_action_wheel_green);
	                }
					else
					{
						imageView.setImageResource(R.drawable.ic_action_wheel_red);
					}
				}
			}		/* if(imageView != null) */
		}
		else
		{
			final ActionBar thisActionBar = context.getActionBar();
			boolean isDevicesDisabled = PreferenceStore.getBoolean(context, "gBtDisableDevicesKey", OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);
			Drawable actionBarDrawable;
			/* Set icon on the action bar (API >= 14) */
			if(!(isServiceRunning) || isDevicesDisabled)
			{
				actionBarDrawable = context.getResources().getDrawable(R.drawable.ic_action_wheel_white);
			}
			else
			{
				if(AppAdmin.meetsConditions(context, isServiceRunning))
                {
                	actionBarDrawable = context.getResources().getDrawable(R.drawable.ic_action_wheel_green);
                }
				else
				{
					actionBarDrawable = context.getResources().getDrawable(R.drawable.ic_action_wheel_red);
				}
				thisActionBar.setIcon(actionBarDrawable);
			}
			thisActionBar.setIcon(actionBarDrawable);
		}
		
		WidgetProvider.refreshWidgets(context, isServiceRunning);
	}

    @Override
    public void onConfigurationChanged( Configuration newConfig)
    {
      super.onConfigurationChanged( newConfig);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Without a valid layout only the base onCreate runs, so this class builds no title or
		// content.
		if(layoutId <= 0)
		{
			if(layoutId != 0)
			{
				Logger.error(logTag, "135600::onCreate()Undefined parent layout id");
			}
			super.onCreate(savedInstanceState);
			return;
		}
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			/* Custom title bar for API < 14 */
			super.onCreate(savedInstanceState);

			boolean isCustomFeatureUsed = false;
			Window thisWindow = getWindow();

			setTheme(R.style.Theme_TitleSize);

			// requestFeature has to come before setContentView. It is tried only when the window
			// has no container, and isCustomFeatureUsed records whether the custom title was
			// granted.
			if(thisWindow.getContainer() == null)
			{
				isCustomFeatureUsed = thisWindow.requestFeature(Window.FEATURE_CUSTOM_TITLE);
			}

			if(layoutId <= 0)
			{
				if(layoutId != 0)
				{
					Logger.error(logTag, "135600::onCreate()Undefined parent layout id");
				}
			}
			else
			{
				setContentView(layoutId);

				if(isCustomFeatureUsed)
				{
					// The custom title layout is applied after the content view, and the title
					// views below are looked up from it, so they are found only when the feature
					// was granted.
					getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
					
					backButton = (ImageView) findViewById(R.id.id_back);
					backArea = (LinearLayout) findViewById(R.id.id_back_area);
					settingButton = (Button) findViewById(R.id.id_setting);
					overflowButton = (Button) findViewById(R.id.id_overflow);
					settingButton.setVisibility(View.INVISIBLE); /* Hide this custom button. We use overflow options */
					overflowButton.setVisibility(View.INVISIBLE); /* Hide this custom button. We use overflow options */

					secondaryTitle = (TextView) findViewById(R.id.id_left_title2);
					secondaryTitle.setVisibility(View.VISIBLE);
					String secTitle = AppInfo.getActivityLabel(this.getApplicationContext(), this);

					if(secTitle != null)
					{
						secondaryTitle.setText(secTitle);
					}

					modeIcon = (ImageView) findViewById(R.id.id_mode);
					modeIcon.setVisibility(View.VISIBLE);
					
	                if(!TelephonyHelper.hasTelephony(this.getApplicationContext()))
	                {
	    				TextView leftTitle = (TextView) findViewById(R.id.id_left_title);
	                	leftTitle.setText(getText(R.string.app_name) + " " + getText(R.string.no_telephony));
	                }
				}
				
				// Only the about and help screens show the back control, and a tap on its area
				// finishes the activity through OptionMenuBackListener.
				if(layoutId == R.layout.activity_about
				|| layoutId == R.layout.activity_help)
				{
					backButton.setVisibility(View.VISIBLE);
					if(backArea != null)
					{
						backArea.setOnClickListener(new OptionMenuBackListener(this));
					}
				}
				else
				{
					backButton.setVisibility(View.INVISIBLE);
				}
			}
		}
		else
		{
			/* Action bar for API >= 14 */
			super.onCreate(savedInstanceState);

			setTheme(R.style.minStyle);

			if(layoutId <= 0)
			{
				if(layoutId != 0)
				{
					Logger.error(logTag, "135600::onCreate()Undefined parent layout id");
				}
			}
			else
			{
				setContentView(layoutId);

				final ActionBar thisActionBar = getActionBar();
				
				thisActionBar.setIcon(getResources().getDrawable(R.drawable.ic_action_wheel_white2));
				thisActionBar.setDisplayUseLogoEnabled(false);
				Drawable actionBarDrawable = getResources().getDrawable(R.drawable.actionbar_background_layered_list);
				getResources().getDrawable(R.drawable.ic_button_blue2);
				thisActionBar.setBackgroundDrawable(actionBarDrawable);
				
				// The main screen gets no up arrow. Other screens enable it, and the home item
				// then finishes them in onOptionsItemSelected.
				if(mainActivity != null)
				{
					thisActionBar.setDisplayHomeAsUpEnabled(false);
					thisActionBar.setHomeButtonEnabled(false);
				}
				else
				{
					thisActionBar.setHomeButtonEnabled(true);
					thisActionBar.setDisplayHomeAsUpEnabled(true);
				}
	                if(!TelephonyHelper.hasTelephony(this.getApplicationContext()))
	                {
	                	thisActionBar.setTitle(getText(R.string.app_name) + " " + getText(R.string.no_telephony));
	                }
			}
		}
	}
	
	/**
	 * Only the main layout gets a menu; returning false elsewhere shows none. Below API 14 the
	 * items are added in code with ids 1, 4, 2 and 5, which onOptionsItemSelected matches, and the
	 * order values list preferences, about, help and contact.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;

		if(layoutId == R.layout.activity_main)
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				super.onCreateOptionsMenu(menu);
				menu.add(0, 1, 0, R.string.option_preferences_title).setIcon(R.drawable.menu_option_button_preferences);
				menu.add(0, 4, 1, R.string.option_about_title).setIcon(R.drawable.menu_option_button_about);
		        menu.add(0, 2, 3, R.string.option_help_title).setIcon(R.drawable.menu_option_button_help);
		        menu.add(0, 5, 4, R.string.option_contact_title).setIcon(R.drawable.menu_option_button_contact);
			}
			else
			{
		        getMenuInflater().inflate(R.menu.menu_options, menu);
			}
			result = true;
		}
		return (result);
	}
	
	/**
	 * Consumes the key-down of the Menu key so the view does not act on it. Other keys and key-up
	 * events are left unhandled.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean result = false;
		final int action = event.getAction();

		if(action == KeyEvent.ACTION_DOWN)
		{
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_MENU:
				{
					result = true;
				}
				break;
			}
		}
		return (result);
	}
	
	/**
	 * Two id sets are matched: the numeric ids added in code below API 14, and the inflated
	 * resource ids from API 14 on. Each screen starts with REORDER_TO_FRONT, which brings an
	 * existing instance forward instead of stacking another. Unmatched ids go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			switch(item.getItemId())
			{
				case 1:
				{
					Intent optionsIntent = new Intent(getApplicationContext(), OptionMenuPreferences.class);
					optionsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(optionsIntent);
				}
				break;
				case 2:
				{
					Intent helpIntent = new Intent(getApplicationContext(), OptionMenuHelp.class);
					helpIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(helpIntent);
				}
				break;		
				case 4:
				{
					Intent aboutIntent = new Intent(getApplicationContext(), OptionMenuAbout.class);
					aboutIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(aboutIntent);
				}
				break;
				case 5:
				{
					ContactSender c = new ContactSender();
					c.sendContactEmail(this);
				}
				break;		
				default:
				{
					result = super.onOptionsItemSelected(item);
				}
				break;
			}
		}
		else
		{
			switch(item.getItemId())
			{
				case R.id.item1:
				{
					Intent optionsIntent = new Intent(getApplicationContext(), OptionMenuPreferences.class);
					optionsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(optionsIntent);
				}
				break;
				case R.id.item2:
				{
					Intent aboutIntent = new Intent(getApplicationContext(), OptionMenuAbout.class);
					aboutIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(aboutIntent);
				}
				break;		
				case R.id.item3:
				{
					Intent helpIntent = new Intent(getApplicationContext(), OptionMenuHelp.class);
					helpIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(helpIntent);
				}
				break;
				case R.id.item4:
				{
					ContactSender c = new ContactSender();
					c.sendContactEmail(this);
				}
				break;		
				case android.R.id.home:
				{
					finish();
				}
				break;
				default:
				{
					result = super.onOptionsItemSelected(item);
				}
				break;
			}
		}
		return (result);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Clears the started flag that onResume sets, then drops the receiver registered there.
		AppAdmin.setStarted(false);
		if(statusReceiver != null)
		{
			unregisterReceiver(statusReceiver);
		}
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppAdmin.setStarted(true);
		if(statusReceiver == null)
		{
			statusReceiver = new StatusReceiver(this);
		}
		// Listens for the same READ_STATUS action that StatusReceiver checks, and only while the
		// activity is resumed.
		IntentFilter ifilt = new IntentFilter("se.solbetec.apprite.READ_STATUS");
		registerReceiver(statusReceiver, ifilt);
	    // Refreshes the icon on each resume, since the service state may have changed while the
	    // activity was paused.
	    updateWheelIcon(modeIcon, this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
