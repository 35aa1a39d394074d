/*
 * Drives a three-level dashcam settings screen: the first list picks the basic group, the system
 * group, a reset to defaults or an SD card format; the second list shows the items of the chosen
 * group; the third shows the choices or value rows for the chosen item. On creation it reads every
 * label array from resources, choosing some arrays by WinySingleton's model type, and starts a
 * background load of a ConfigData through ConfigManager. Until that load succeeds the third level
 * cannot be filled. Every later pick in the third list, or in a number picker dialog, writes into
 * the one shared mConfigData, and nothing is written back until Send is confirmed, which saves it
 * through ConfigManager in the background. The SD format is the only action sent at once, over a
 * CommandSocket on its own thread.
 */
package kr.co.cyvinia.dashcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.landavia.winycam.ConfigData;
import com.landavia.winycam.ConfigManager;
import com.landavia.winycam.WinySingleton;

import java.io.IOException;

import kr.co.solvodor.app.SimpleDialog;

public class ConfigFragment extends Fragment 
	implements AdapterView.OnItemClickListener,
	View.OnClickListener {
	
	/**
	 * Labels of the first list; onItemClickMenu1 treats index 0 as the basic group, 1 as the
	 * system group, 2 as reset to defaults and 3 as SD format, so the resource array must keep
	 * that order.
	 */
	public String[] CONFIGS;
	
	/**
	 * Time zone picker labels, one per whole hour from -19 to +19, 39 entries in all, so picker
	 * value v means offset v - 19: offset -9 is index 10, "-09:00", and offset 0 is index 19,
	 * "+00:00".
	 */
	public String[] SCFG_TIME_ZONE = {
		"-19:00", "-18:00", "-17:00", "-16:00", "-15:00", "-14:00", "-13:00", "-12:00",
		"-11:00", "-10:00", "-09:00", "-08:00", "-07:00", "-06:00", "-05:00", "-04:00",
		"-03:00", "-02:00", "-01:00", "+00:00", "+01:00", "+02:00", "+03:00", "+04:00",
		"+05:00", "+06:00", "+07:00", "+08:00", "+09:00", "+10:00", "+11:00", "+12:00",
		"+13:00", "+14:00", "+15:00", "+16:00", "+17:00", "+18:00", "+19:00"
	};
	
	/**
	 * Item labels of the second list for the basic group; the resource array depends on the model
	 * type, and its order must match the index cases in actionClickMenu3 and loadBasicCFGByModel
	 * for the same model.
	 */
	public String[] BASIC_CONFIGS;
	
	/**
	 * Choice labels for each basic item; the index of a tapped choice is the number stored in the
	 * matching ConfigData field, so the array order defines the stored values. BCFG_RECORD,
	 * BCFG_LCD_SCREEN and BCFG_USE_OSD are filled only for models other than MODEL_TYPE1, and only
	 * that model branch reads them.
	 */
	public String[] BCFG_USE_EVENT_MODE;
	public String[] BCFG_FRONT_CAMERA_QUILITY;
	public String[] BCFG_BACK_CAMERA_QUILITY;
	public String[] BCFG_RECORD;
	public String[] BCFG_MOTION_SENSITIVE;
	public String[] BCFG_IMPACT_SENSITIVE_PARKING;
	public String[] BCFG_IMPACT_SENSITIVE_DRIVING;
	public String[] BCFG_SPEAKER_VOLUME;
	public String[] BCFG_MIC_VOLUME;
	public String[] BCFG_VOLTAGE;
	public String[] BCFG_LCD_SCREEN;
	public String[] BCFG_TV_OUT;
	public String[] BCFG_USE_OSD;
	public String[] BCFG_USE_LED;
	public String[] BCFG_USE_DUAL_CHANNEL;
	
	/**
	 * Item labels of the second list for the system group, handled by index 0 to 3 as time zone,
	 * DST, sensor and SD card; entry 0 also prefixes the time zone row and titles its picker.
	 */
	public String[] SYSTEM_CONFIGS;
	
	/**
	 * Choice or row labels for the system items; SCFG_SENSOR has a different layout per model,
	 * which loadMenu3List and onItemClickMenu3 match with four or three cases.
	 */
	public String[] SCFG_IS_DSP;
	public String[] SCFG_SENSOR;
	public String[] SCFG_SDCARD;
	
	private Button mBtnSend;
	private Button mBtnCancel;
	
	private ViewGroup mRootView;
	
	private ListView mLvMenu1;
	private ListView mLvMenu2;
	private ListView mLvMenu3;
	
	private ConfigListAdapter mLvMenu1Adapter;
	private ConfigListAdapter mLvMenu2Adapter;
	private ConfigListAdapter mLvMenu3Adapter;
	
	/**
	 * First-list index last loaded into the second list; loadMenu3List reads it to choose basic or
	 * system content, while onItemClickMenu3 reads the first adapter's selection instead, and
	 * onItemClickMenu1 sets both together.
	 */
	private int mnSLvMenu1;
	
	/**
	 * Firmware version fetched in onCreateView; its model is passed to ConfigManager for both the
	 * load and the save, so it must be set before either task runs.
	 */
	private FWVersion mFWVerBlackbox;
		
	/**
	 * Working copy of the device settings; null until the load task returns and still null if the
	 * load failed, in which case loadMenu3List does nothing. All menu edits change this object in
	 * place.
	 */
	private ConfigData mConfigData;
	
	private FWManager mFWManager = FWManager.getInstance();
	
	/**
	 * Resources are read before the layout is built because the list loaders use them. List 1 gets
	 * an adapter built with false, lists 2 and 3 with true. loadMenu1List fills the first list
	 * right away, then loadConfigurationFromFTP starts the background load; mFWVerBlackbox has to
	 * be set before that call because the task reads its model.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Resources r = getResources();
		
		CONFIGS = r.getStringArray(R.array.cfg_configs);
		
		// The model type picks the resource variant; the MODEL_TYPE1 branch loads no record, LCD
		// screen or OSD arrays.
		if(WinySingleton.getInstance().getModelType() == MyApplication.MODEL_TYPE1){
			BASIC_CONFIGS = r.getStringArray(R.array.cfg_basic_configs);
			BCFG_VOLTAGE = r.getStringArray(R.array.cfg_bcfg_voltage);
			BCFG_MIC_VOLUME = r.getStringArray(R.array.cfg_bcfg_volume);
		} else {
			BASIC_CONFIGS = r.getStringArray(R.array.cfg_basic_configs_oem);
			BCFG_RECORD = r.getStringArray(R.array.cfg_bcfg_record);
			BCFG_LCD_SCREEN = r.getStringArray(R.array.cfg_bcfg_lcd_screensave);
			BCFG_USE_OSD = r.getStringArray(R.array.cfg_bcfg_osd_output);
			BCFG_VOLTAGE = r.getStringArray(R.array.cfg_bcfg_voltage_oem);
			BCFG_MIC_VOLUME = r.getStringArray(R.array.cfg_bcfg_volume_oem);
		}
		
		BCFG_USE_EVENT_MODE = r.getStringArray(R.array.cfg_bcfg_use_event_mode);

		// Chained assignments make several fields share one array object, so both camera quality
		// menus show the same choices, as do the three sensitivity menus.
		BCFG_BACK_CAMERA_QUILITY = BCFG_FRONT_CAMERA_QUILITY 
		  = r.getStringArray(R.array.cfg_bcfg_camera_quility);		
		
		BCFG_MOTION_SENSITIVE = BCFG_IMPACT_SENSITIVE_PARKING = BCFG_IMPACT_SENSITIVE_DRIVING
		  = r.getStringArray(R.array.cfg_bcfg_sensitive);
		// Speaker volume always uses the cfg_bcfg_volume array, while mic volume uses the
		// model-specific array set above.
		BCFG_SPEAKER_VOLUME = r.getStringArray(R.array.cfg_bcfg_volume);
		BCFG_USE_LED = r.getStringArray(R.array.cfg_bcfg_off_on);		
		BCFG_TV_OUT = r.getStringArray(R.array.cfg_bcfg_tv_out);
		
		BCFG_USE_DUAL_CHANNEL = r.getStringArray(R.array.cfg_bcfg_use_dual_channel);
				
		SYSTEM_CONFIGS = r.getStringArray(R.array.cfg_system_configs);
		
		// DST reuses the same off/on resource array as the LED menu.
		SCFG_IS_DSP = r.getStringArray(R.array.cfg_bcfg_off_on);
		if(WinySingleton.getInstance().getModelType() == MyApplication.MODEL_TYPE1)
			SCFG_SENSOR = r.getStringArray(R.array.cfg_scfg_sensor);
		else
			SCFG_SENSOR = r.getStringArray(R.array.cfg_scfg_sensor_oem);
		
		SCFG_SDCARD = r.getStringArray(R.array.cfg_scfg_sdcard);
		
		mRootView = (ViewGroup)inflater.inflate(
				R.layout.fragment_config, container, false);
		
		mBtnSend = (Button)mRootView.findViewById(R.id.btn_send);
		mBtnCancel = (Button)mRootView.findViewById(R.id.btn_cancel);
		
		mBtnSend.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		
		mLvMenu1 = (ListView)mRootView.findViewById(R.id.lv_menu1);
		mLvMenu2 = (ListView)mRootView.findViewById(R.id.lv_menu2);
		mLvMenu3 = (ListView)mRootView.findViewById(R.id.lv_menu3);
		
		mLvMenu1Adapter = new ConfigListAdapter(getActivity(), false);
		mLvMenu2Adapter = new ConfigListAdapter(getActivity(), true);
		mLvMenu3Adapter = new ConfigListAdapter(getActivity(), true);
		
		mLvMenu1.setAdapter(mLvMenu1Adapter);
		mLvMenu2.setAdapter(mLvMenu2Adapter);
		mLvMenu3.setAdapter(mLvMenu3Adapter);			
		
		mLvMenu1.setOnItemClickListener(this);
		mLvMenu2.setOnItemClickListener(this);
		mLvMenu3.setOnItemClickListener(this);
		
		mFWVerBlackbox = mFWManager.getBlackBoxFWVersion();	
		
		loadMenu1List();
		loadConfigurationFromFTP();
		
		return mRootView;
	}

	/**
	 * Dispatches by view id between the two buttons registered in onCreateView; any other id is
	 * ignored.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_cancel:
			onClickBtnCancel();
			break;
		case R.id.btn_send:
			onClickBtnSend();
			break;
		}		
	}
	
	/**
	 * Asks for confirmation first; only the yes listener starts saveConfigurationToFTP, and the no
	 * listener leaves mConfigData edited but unsent.
	 */
	private void onClickBtnSend() {
		SimpleDialog.showAlertDialog(getActivity(), 
				getResources().getString(R.string.cfg_dlg_send_title), 
				getResources().getString(R.string.cfg_dlg_send_msg), 
				SimpleDialog.BtnMode.YES_NO,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveConfigurationToFTP();
					}
				}, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}
	
	/**
	 * Leaves the screen at once by popping the back stack; edits made in mConfigData are not sent.
	 */
	private void onClickBtnCancel() {
		getFragmentManager().popBackStackImmediate();
	}
	
	/**
	 * All three lists share this listener; the list's view id decides which level handles the tap.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch(parent.getId()) {
		case R.id.lv_menu1:
			onItemClickMenu1(position);
			break;
		case R.id.lv_menu2:
			onItemClickMenu2(position);
			break;
		case R.id.lv_menu3:
			onItemClickMenu3(position);
			break;
		}	
	}
	
	/**
	 * Position 0 or 1 switches the second list to the basic or system group; positions 2 and 3
	 * only open confirmation dialogs and leave the current selection as it is.
	 */
	private void onItemClickMenu1(int position) {		
		if(position <2) {
			mLvMenu1Adapter.select(position);
			loadMenu2List(position);
			
			// Selecting the first item of the second list fills the third list at once, so a group
			// change does not leave level three blank; while mConfigData is still null,
			// loadMenu3List returns early.
			onItemClickMenu2(0);
		} else if(position == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.cfg_dlg_reset_title));
            builder.setMessage(getResources().getString(R.string.cfg_dlg_reset_msg));
            builder.setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                	// Defaults are written into the in-memory object only;
                                	// onItemClickMenu1(0) then rebuilds both lists from the reset
                                	// values and returns to the basic group.
                                	ConfigManager.setConfigurationDefault(mConfigData);
                                 	onItemClickMenu1(0);
                                }
                        });
            builder.setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                		//Nothing happened...
                                }
                        });
            builder.show();
		} else if(position == 3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.cfg_dlg_sdfmt_title));
			builder.setMessage(getResources().getString(R.string.cfg_dlg_sdfmt_msg));
			builder.setPositiveButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The format command uses a socket, so it runs off the UI thread;
							// results are posted back with runOnUiThread for the Toast, through the
							// activity taken now, since the user may leave this screen meanwhile.
							final Activity activity = getActivity();
							Thread t = new Thread(new Runnable() {
								
								@Override
								public void run() {
									// An IOException while sending the format command leads to the
									// failure toast; no other exception type is caught here.
									CommandSocket sock = new CommandSocket();
									try {
										sock.sendFormatCmd();
										activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												Toast.makeText(activity, activity.getResources().getString(R.string.cfg_dlg_sdfmt_complete), Toast.LENGTH_SHORT).show();	
											}
										});										
									} catch (IOException e) {
										e.printStackTrace();										
										activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												Toast.makeText(activity, activity.getResources().getString(R.string.cfg_dlg_sdfmt_fail), Toast.LENGTH_SHORT).show();	
											}
										});										
									}
								}
							});
							
							t.start();
							
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							//Nothing happened...
						}
					});
			builder.show();			
		}
	}

	/**
	 * Marks the tapped item and rebuilds the third list for it from mConfigData.
	 */
	private void onItemClickMenu2(int position) {
		mLvMenu2Adapter.select(position);

		loadMenu3List(position);
	}
	
	/**
	 * Third-list taps change settings: the basic group goes to actionClickMenu3, the system group
	 * is handled here by the second list's selection.
	 */
	private void onItemClickMenu3(int position) {
		// Basic configuration
		if(mLvMenu1Adapter.getSelectedIdx() == 0) {
			actionClickMenu3(position);
		}
		// System configuration
		else if(mLvMenu1Adapter.getSelectedIdx() == 1) {
			switch(mLvMenu2Adapter.getSelectedIdx()) {
			case 0:
				// The time zone picker runs 0 to 38 over SCFG_TIME_ZONE, starting at timeZone +
				// 19; on OK the value minus 19 is stored, so choosing "+09:00", index 28, stores
				// 9, and the third list is rebuilt to show it.
				NumberPickerDialog.show(getActivity(), mRootView, 
						SYSTEM_CONFIGS[0], 
						0, 38, mConfigData.timeZone + 19, 
						SCFG_TIME_ZONE, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NumberPicker np = NumberPickerDialog.getNumberPicker(((AlertDialog)dialog));
								mConfigData.timeZone = np.getValue() - 19;
								loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
							}
						});
				break;
			case 1:
				// DST stores the tapped index directly and only moves the highlight; the list is
				// not rebuilt.
				mConfigData.statusIsDST = position;
				mLvMenu3Adapter.select(position);
				break;
			case 2:	/* Sensor */
				if(WinySingleton.getInstance().getModelType() == MyApplication.MODEL_TYPE1){
					// MODEL_TYPE1 has four sensor rows: brightness, contrast, sharpness and
					// defaults. Each of the first three opens a 0 to 100 picker on cameraInfo[0]
					// and rebuilds the rows after OK so the new number shows in the row text.
					switch(position){
					case 0:
						NumberPickerDialog.show(getActivity(), mRootView, 
								SCFG_SENSOR[0], 
								0, 100, mConfigData.cameraInfo[0].brightness,
								null, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										NumberPicker np = NumberPickerDialog.getNumberPicker(((AlertDialog)dialog));
										mConfigData.cameraInfo[0].brightness = np.getValue();
										loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
									}
								});
						break;
					case 1:
						NumberPickerDialog.show(getActivity(), mRootView, 
								SCFG_SENSOR[1], 
								0, 100, mConfigData.cameraInfo[0].contrast,
								null, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										NumberPicker np = NumberPickerDialog.getNumberPicker(((AlertDialog)dialog));
										mConfigData.cameraInfo[0].contrast = np.getValue();
										loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
									}
								});
						break;	
					case 2:
						NumberPickerDialog.show(getActivity(), mRootView, 
								SCFG_SENSOR[2], 
								0, 100, mConfigData.cameraInfo[0].sharpness,
								null, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										NumberPicker np = NumberPickerDialog.getNumberPicker(((AlertDialog)dialog));
										mConfigData.cameraInfo[0].sharpness = np.getValue();
										loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
									}
								});
						break;
					case 3:
						// The defaults row writes SCFG_SENSOR_DEFAULT to all three values, then
						// rebuilds the rows.
						mConfigData.cameraInfo[0].brightness = ConfigManager.SCFG_SENSOR_DEFAULT;
		            	mConfigData.cameraInfo[0].contrast = ConfigManager.SCFG_SENSOR_DEFAULT;
		            	mConfigData.cameraInfo[0].sharpness = ConfigManager.SCFG_SENSOR_DEFAULT;
						loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
						break;
					}
				} else {
					// OEM sensor menu has no contrast item
					switch(position){
					// Other models list brightness, sharpness and defaults, so row 1 edits
					// sharpness here rather than contrast, and the defaults row 2 still resets
					// contrast as well.
					case 0:
						NumberPickerDialog.show(getActivity(), mRootView, 
								SCFG_SENSOR[0], 
								0, 100, mConfigData.cameraInfo[0].brightness,
								null, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										NumberPicker np = NumberPickerDialog.getNumberPicker(((AlertDialog)dialog));
										mConfigData.cameraInfo[0].brightness = np.getValue();
										loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
									}
								});
						break;
					case 1:
						NumberPickerDialog.show(getActivity(), mRootView, 
								SCFG_SENSOR[1], 
								0, 100, mConfigData.cameraInfo[0].sharpness,
								null, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										NumberPicker np = NumberPickerDialog.getNumberPicker(((AlertDialog)dialog));
										mConfigData.cameraInfo[0].sharpness = np.getValue();
										loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
									}
								});
						break;
					case 2:
						mConfigData.cameraInfo[0].brightness = ConfigManager.SCFG_SENSOR_DEFAULT;
						mConfigData.cameraInfo[0].contrast = ConfigManager.SCFG_SENSOR_DEFAULT;
						mConfigData.cameraInfo[0].sharpness = ConfigManager.SCFG_SENSOR_DEFAULT;
						loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
						break;
					}
				
				}
				break;
			case 3:	/* SD Card Configuration */
				switch(position) {
				case 1: //Auto event ratio
					// Auto and park ratios each take 10 to 50, and manual is recomputed as the
					// rest of 100: auto 30 and park 20 give manual 50. With both in range, manual
					// stays between 0 and 80.
					NumberPickerDialog.show(getActivity(), mRootView, 
							SCFG_SDCARD[1], 
							10, 50, (int)mConfigData.autoEventRatio, null,
							new DialogInterface.OnClickListener() {
								
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NumberPicker np = NumberPickerDialog.getNumberPicker(((AlertDialog)dialog));
								
								mConfigData.autoEventRatio = np.getValue();
								mConfigData.manualEventRatio = 100 - mConfigData.autoEventRatio - mConfigData.parkEventRatio;
								loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
							}
					});
					break;
				case 2: //Park event ratio
					NumberPickerDialog.show(getActivity(), mRootView, 
							SCFG_SDCARD[2], 
							10, 50, (int)mConfigData.parkEventRatio, null,
							new DialogInterface.OnClickListener() {
								
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NumberPicker np = NumberPickerDialog.getNumberPicker(((AlertDialog)dialog));
									
								mConfigData.parkEventRatio = np.getValue();
								mConfigData.manualEventRatio = 100 - mConfigData.autoEventRatio - mConfigData.parkEventRatio;
								loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
							}
					});
				// Row 0, the manual ratio, and any other row reach this label and change nothing.
				default:	/* Manual and others cannot change */
					break;
				}
				break;
			}
			
		}
	}
	
	/**
	 * Maps a third-list tap in the basic group to a ConfigData field chosen by the second list's
	 * selection, storing the tapped index. The two model branches differ in layout: other models
	 * have fifteen items with record time at 3, LCD at 10 and OSD at 12, MODEL_TYPE1 has twelve
	 * without those, so its later indexes are shifted. Both branches must stay aligned with
	 * loadBasicCFGByModel.
	 */
	private void actionClickMenu3(int position) {
		boolean refresh_menu3_adapter = true;
		if(WinySingleton.getInstance().getModelType() != MyApplication.MODEL_TYPE1){
			switch(mLvMenu2Adapter.getSelectedIdx()) {
			case 0: //Event mode set
				mConfigData.statusUseEventMode = position;
				break;
			case 1: //Front camera quility
				mConfigData.statusFrontCameraQuility = position;
				break;
			case 2: //Back camera quility
				mConfigData.statusBackCameraQuility = position;
				break;			
			case 3: //Store time
				mConfigData.statusStoreTime = position;
				break;
				
			case 4: //Motion sensitive
				mConfigData.statusMotionSensitive = position;
				break;
			case 5: //Impact sensitive at parking
				mConfigData.statusImpactSensitiveParking = position;
				break;
			case 6: //Impact sensitive at driving
				mConfigData.statusImpactSensitiveDriving = position;
				break;
			
			 // Speaker(On/Off & Volume) --> Merge to one item
			case 7:
				// Speaker and mic each fold on/off and volume into one list: index 0 means off and
				// keeps the stored volume, any other index turns it on and stores that index as
				// the volume, so tapping 3 stores on with volume 3, and reloading selects index 3
				// again.
				if(position == 0) {
					mConfigData.statusSpeakerOnOff = 0;
				} else {
					mConfigData.statusSpeakerOnOff = 1;					
					mConfigData.statusSpeakerVolume = position;
				}
				break;
			
			// Mic(On/Off & Volume)  --> Merge to one item
			case 8:
				if(position == 0) {
					mConfigData.statusMic = 0L;
				} else {
					mConfigData.statusMic = 1L;					
					mConfigData.statusMicVolume = position;
				}
				break;
			
			case 9:	/* Input Voltage */
				mConfigData.statusVoltage = position;
				break;
			case 10:
				mConfigData.statusLcdTime = position;
				break;
			case 11:	/* TV out */
				mConfigData.statusTvOut = position;
				break;
			case 12:	/* OSD show */
				mConfigData.statusUseOSD = position;
				break;
				
			case 13:	/* Driving status */
				mConfigData.statusUseLED = position;
				break;
				
			case 14:
				mConfigData.statusUseDualChannel = position;
				break;
			default:
				// An unhandled item index leaves both the data and the highlight untouched.
				refresh_menu3_adapter = false;
				break;			
			}
		}else {
			switch(mLvMenu2Adapter.getSelectedIdx()) {
			case 0: //Event mode set
				mConfigData.statusUseEventMode = position;
				break;
			case 1: //Front camera quility
				mConfigData.statusFrontCameraQuility = position;
				break;
			case 2: //Back camera quility
				mConfigData.statusBackCameraQuility = position;
				break;			
				
			case 3: //Motion sensitive
				mConfigData.statusMotionSensitive = position;
				break;
			case 4: //Impact sensitive at parking
				mConfigData.statusImpactSensitiveParking = position;
				break;
			case 5: //Impact sensitive at driving
				mConfigData.statusImpactSensitiveDriving = position;
				break;
			
			 // Speaker(On/Off & Volume) --> Merge to one item
			case 6:
				if(position == 0) {
					mConfigData.statusSpeakerOnOff = 0;
				} else {
					mConfigData.statusSpeakerOnOff = 1;					
					mConfigData.statusSpeakerVolume = position;
				}
				break;
			
			// Mic(On/Off & Volume)  --> Merge to one item
			case 7:
				if(position == 0) {
					mConfigData.statusMic = 0L;
				} else {
					mConfigData.statusMic = 1L;					
					mConfigData.statusMicVolume = position;
				}
				break;
			case 8:	/* Input Voltage */
				mConfigData.statusVoltage = position;
				break;
			case 9:	/* TV out */
				mConfigData.statusTvOut = position;
				break;
			case 10:
				mConfigData.statusUseLED = position;
				break;
				
			case 11:
				mConfigData.statusUseDualChannel = position;
				break;
			default:
				refresh_menu3_adapter = false;
				break;			
			}
		}

		// The highlight moves only after a field was written, so it matches what mConfigData now
		// holds.
		if(refresh_menu3_adapter)
			mLvMenu3Adapter.select(position);
	}
	
	/**
	 * Fills the first list from CONFIGS; it needs no config data, so it runs before the load
	 * finishes.
	 */
	private void loadMenu1List() {	
		setStringsToListAdapter(CONFIGS, mLvMenu1Adapter);
		mLvMenu1Adapter.notifyDataSetChanged();		
	}

	/**
	 * Records the group index in mnSLvMenu1, fills the second list with that group's labels and
	 * empties the third list, clearing both selections so nothing stale stays highlighted until
	 * onItemClickMenu2 runs.
	 */
	private void loadMenu2List(int idx) {
		mnSLvMenu1 = idx;
		
		if(idx == 0)
			setStringsToListAdapter(BASIC_CONFIGS, mLvMenu2Adapter);
		else
			setStringsToListAdapter(SYSTEM_CONFIGS, mLvMenu2Adapter);
		mLvMenu2Adapter.select(-1);
		mLvMenu2Adapter.notifyDataSetChanged();
		
		mLvMenu3Adapter.clear();
		mLvMenu3Adapter.select(-1);
		mLvMenu2Adapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Builds the third list for basic item idx: picks the choice array and the selected index from
	 * the matching ConfigData field, using the same per-model index layout as actionClickMenu3. An
	 * index with no case leaves the third list as it was.
	 */
	private void loadBasicCFGByModel(int idx){
		String[] menuset_list = null;
		int select_idx = -1;
		
		if(WinySingleton.getInstance().getModelType() != MyApplication.MODEL_TYPE1){
			switch(idx) {
			case 0: // Event Mode
				menuset_list = BCFG_USE_EVENT_MODE;
				select_idx = (int)mConfigData.statusUseEventMode;
				break;
			case 1: // Front camera quility
				menuset_list = BCFG_FRONT_CAMERA_QUILITY;
				select_idx = (int)mConfigData.statusFrontCameraQuility;
				break;
			case 2: // Back camera quility
				menuset_list = BCFG_BACK_CAMERA_QUILITY;
				select_idx = (int)mConfigData.statusBackCameraQuility;
				break;
			case 3: // Record format
				menuset_list = BCFG_RECORD;
				select_idx = (int)mConfigData.statusStoreTime;
				break;
				
			case 4: // Motion sensitive
				menuset_list = BCFG_MOTION_SENSITIVE;
				select_idx = (int)mConfigData.statusMotionSensitive;
				break;
			case 5: // Imapct sensitive at parking
				menuset_list = BCFG_IMPACT_SENSITIVE_PARKING;
				select_idx = (int)mConfigData.statusImpactSensitiveParking;
				break;
			case 6: // Impact sensitive at driving
				menuset_list = BCFG_IMPACT_SENSITIVE_DRIVING;
				select_idx = (int)mConfigData.statusImpactSensitiveDriving;
				break;
			case 7: // Speaker Volume --> Merge to (On/Off & Volume)
				menuset_list = BCFG_SPEAKER_VOLUME;						
				// A speaker set off selects index 0 whatever volume is stored; when on, the stored
				// volume is used as the index.
				if(mConfigData.statusSpeakerOnOff == 0)
					select_idx = 0;
				else
					select_idx = (int)mConfigData.statusSpeakerVolume ;
				break;
			case 8: // Mic Volume --> Merge to (On/Off & Volume)
				menuset_list = BCFG_MIC_VOLUME;
				if(mConfigData.statusMic == 0)
					select_idx = 0;
				else
					select_idx = (int)mConfigData.statusMicVolume;
				break;
			case 9: // Input Voltage
				menuset_list = BCFG_VOLTAGE;
				select_idx = (int)mConfigData.statusVoltage;
				break;
			case 10: // LCD Screen timer
				menuset_list = BCFG_LCD_SCREEN;
				select_idx = (int)mConfigData.statusLcdTime;
				break;
			case 11: // TV Out
				menuset_list = BCFG_TV_OUT;							
				select_idx = (int)mConfigData.statusTvOut;
				break;
			case 12:	/* OSD Set */
				menuset_list = BCFG_USE_OSD;
				select_idx = (int)mConfigData.statusUseOSD;
				break;	
			case 13:	/* event led */
				menuset_list = BCFG_USE_LED;
				select_idx = (int)mConfigData.statusUseLED;
				break;
			case 14:
				menuset_list = BCFG_USE_DUAL_CHANNEL;
				select_idx = (int)mConfigData.statusUseDualChannel;
				break;
			default:
				break;
			}
		} else {
			switch(idx) {
			case 0: // Use Event Mode
				menuset_list = BCFG_USE_EVENT_MODE;
				select_idx = (int)mConfigData.statusUseEventMode;
				break;
			case 1: // Front camera quility
				menuset_list = BCFG_FRONT_CAMERA_QUILITY;
				select_idx = (int)mConfigData.statusFrontCameraQuility;
				break;
			case 2: // Back camera quility
				menuset_list = BCFG_BACK_CAMERA_QUILITY;
				select_idx = (int)mConfigData.statusBackCameraQuility;
				break;
			case 3: // Motion sensitive
				menuset_list = BCFG_MOTION_SENSITIVE;
				select_idx = (int)mConfigData.statusMotionSensitive;
				break;
			case 4: // Imapct sensitive at parking
				menuset_list = BCFG_IMPACT_SENSITIVE_PARKING;
				select_idx = (int)mConfigData.statusImpactSensitiveParking;
				break;
			case 5: // Impact sensitive at driving
				menuset_list = BCFG_IMPACT_SENSITIVE_DRIVING;
				select_idx = (int)mConfigData.statusImpactSensitiveDriving;
				break;
			case 6: // Speaker Volume --> Merge to (On/Off & Volume)
				menuset_list = BCFG_SPEAKER_VOLUME;						
				if(mConfigData.statusSpeakerOnOff == 0)
					select_idx = 0;
				else
					select_idx = (int)mConfigData.statusSpeakerVolume ;
				break;
			case 7: // Mic Volume --> Merge to (On/Off & Volume)
				menuset_list = BCFG_MIC_VOLUME;
				if(mConfigData.statusMic == 0)
					select_idx = 0;
				else
					select_idx = (int)mConfigData.statusMicVolume;
				break;
			case 8: // Input Voltage
				menuset_list = BCFG_VOLTAGE;
				select_idx = (int)mConfigData.statusVoltage;
				break;
			case 9: // TV Out
				menuset_list = BCFG_TV_OUT;							
				select_idx = (int)mConfigData.statusTvOut;
				break;
			case 10:	/* event led */
				menuset_list = BCFG_USE_LED;
				select_idx = (int)mConfigData.statusUseLED;
				break;
			case 11:
				menuset_list = BCFG_USE_DUAL_CHANNEL;
				select_idx = (int)mConfigData.statusUseDualChannel;
				break;
			default:
				break;
			}
		}
		
		if(menuset_list != null) {
			setStringsToListAdapter(menuset_list, mLvMenu3Adapter);				
			mLvMenu3Adapter.select(select_idx);
			mLvMenu3Adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds the third list for second-list item idx from mConfigData, and returns without
	 * change while no config is loaded. Basic items go to loadBasicCFGByModel; system items build
	 * rows whose text carries the current values.
	 */
	private void loadMenu3List(int idx) {
		String[] menuset_list;
		int select_idx;
		int i;
		
		if(mConfigData == null)
			return;
		
		// load Basic configuration
		if(mnSLvMenu1 == 0) {
			loadBasicCFGByModel(idx);
		}
		// load System configuration
		else {
			menuset_list = null;
			select_idx = -1;
			
			switch(idx) {
			case 0:	/* Time Zone */
				mLvMenu3Adapter.clear();				
					
				// The sign is added by hand and the number formatted from its absolute value, so
				// -5 shows as "-05:00" and 0 as "+00:00".
				StringBuffer sb = new StringBuffer();
				sb.append(SYSTEM_CONFIGS[0] + " : ");
				if(mConfigData.timeZone>=0)
					sb.append("+");
				else
					sb.append("-");
				sb.append(String.format("%02d:00", Math.abs(mConfigData.timeZone)));
				
				mLvMenu3Adapter.add(new ConfigListAdapter.Item(sb.toString()));
				break;			
			case 1:	/* use DST */
				menuset_list = SCFG_IS_DSP;
				select_idx = (int)mConfigData.statusIsDST;				
				setStringsToListAdapter(menuset_list, mLvMenu3Adapter);				
				break;
			case 2:	/* Brightness */
				// Rows come from SCFG_SENSOR; a label index with no case yields null and is
				// skipped, so extra array entries add no rows.
				menuset_list = SCFG_SENSOR;
				mLvMenu3Adapter.clear();
				String str = null;
				
				for(i = 0; i < menuset_list.length; i++){
					str = null;
					if(WinySingleton.getInstance().getModelType() == MyApplication.MODEL_TYPE1){
						switch(i){
						case 0:
							str = menuset_list[i] + " : " + mConfigData.cameraInfo[0].brightness;
							break;
						case 1:
							str = menuset_list[i] + " : " + mConfigData.cameraInfo[0].contrast;
							break;
						case 2:
							str = menuset_list[i] + " : " + mConfigData.cameraInfo[0].sharpness;
							break;
						case 3:	/* Default */
							str = menuset_list[i];
						}
					} else {
						switch(i){
						case 0:
							str = menuset_list[i] + " : " + mConfigData.cameraInfo[0].brightness;
							break;
						case 1:
							str = menuset_list[i] + " : " + mConfigData.cameraInfo[0].sharpness;
							break;
						case 2:	/* Default */
							str = menuset_list[i];
							break;
						}
					}
					
					if (str != null)
						mLvMenu3Adapter.add(new ConfigListAdapter.Item(str));
				}
				break;
			case 3:	/* SD Card Configuration */
				// Each SD row shows its percentage; the manual row is added with canChange false
				// and has no handler in onItemClickMenu3.
				menuset_list = SCFG_SDCARD;
				mLvMenu3Adapter.clear();
				boolean canChange = true;
				for(i = 0; i < menuset_list.length; i++) {
					str = null;
					canChange = true;
					
					switch(i){
					case 0:
						str = menuset_list[i] + " : " + mConfigData.manualEventRatio;
						canChange = false;
						break;
					case 1:
						str = menuset_list[i] + " : " + mConfigData.autoEventRatio;
						break;
					case 2:
						str = menuset_list[i] + " : " + mConfigData.parkEventRatio;
						break;
					}
					
					if(str != null)
						mLvMenu3Adapter.add(new ConfigListAdapter.Item(str, canChange));
				}
				break;
			}
			
			// For the time zone, sensor and SD rows select_idx stays -1, so nothing is
			// highlighted; for DST it is the stored flag.
			mLvMenu3Adapter.select(select_idx);
			mLvMenu3Adapter.notifyDataSetChanged();
		}			
	}
	
	/**
	 * Replaces the adapter's items with one Item per string, in order; a null array leaves the
	 * adapter unchanged. Callers call notifyDataSetChanged themselves.
	 */
	private void setStringsToListAdapter(String[] arr, ConfigListAdapter adpt){
		if(arr != null){
			adpt.clear();
			
			for(int i = 0; i < arr.length; i++){
				adpt.add(new ConfigListAdapter.Item(arr[i]));
			}
		}
	}
	
	/**
	 * Loads the device settings on the pool executor, so it can run alongside other AsyncTasks
	 * instead of waiting on the default serial one, with a progress dialog shown meanwhile.
	 * doInBackground assigns mConfigData from the background thread; onPostExecute then selects
	 * the basic group, which fills the second and third lists. If the load returned null, the
	 * third list stays empty.
	 */
	private void loadConfigurationFromFTP() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			
			private ProgressDialog mProgressDialog;
			
			@Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getResources().getString(R.string.cfg_loading));
                mProgressDialog.show();
            }
			
			@Override
			protected Boolean doInBackground(Void... params) {
				mConfigData = ConfigManager.loadConfigurationFromFTP(mFWVerBlackbox.model);
				return (mConfigData == null ? false : true);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {				
				// Dismissing the dialog and refreshing the lists happen only when the task was not
				// cancelled.
				if (!isCancelled()) {
					mProgressDialog.dismiss();       
					onItemClickMenu1(0);
					super.onPostExecute(result);
				}								
			}
		};
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Saves mConfigData with the firmware model in the background and reports the integer result:
	 * a negative value is shown as an error code in the toast, anything else counts as success.
	 */
	private void saveConfigurationToFTP() {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			
			private ProgressDialog mProgressDialog;
			
			@Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getResources().getString(R.string.cfg_saving));
                mProgressDialog.show();
            }
			
			@Override
			protected Integer doInBackground(Void... params) {				
				return ConfigManager.saveConfigurationToFTP(mConfigData, mFWVerBlackbox.model);
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				// The result is handled in a Runnable posted to the fragment's view, so it runs on
				// the UI thread after the current message.
				getView().post(new Runnable() {		
					@Override
					public void run() {
						mProgressDialog.dismiss();
						if(result < 0) {						
							Toast.makeText(getActivity(), getResources().getString(R.string.cfg_save_err) + " (err = " + result + ")" , Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), getResources().getString(R.string.cfg_save_ok) , Toast.LENGTH_SHORT).show();
							// On success two back-stack entries are popped, leaving this screen
							// and the one below it.
							getFragmentManager().popBackStack();
							getFragmentManager().popBackStack();
						}
					}
				});
				
				super.onPostExecute(result);		
			}
		};
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
