/*
 * Checks that a network is available, asks an update server whether three companion packages need
 * installing, downloads and unpacks a package archive, and then either hands off to an installer
 * activity or launches the app started by runRdiagno. onCreate screens out a duplicate launch,
 * airplane mode, a missing SIM and an already running target process, resolves the server host,
 * then calls WifiCheck, which posts a connection message to handler; handler calls updateCheck,
 * whose UpdateChecker replies through RInstallAgentEventHandler. A server code of 1 starts
 * DownLoadThread, whose progress and completion messages reach dHandler, and dHandler compares
 * required and installed version codes before starting InstallApk or InstallSktApk. After a
 * settings screen, ReconnectionTimerTask polls connectivity, writes its result into
 * connectionTypeFromListener and restarts this activity so onResume can act on it. EXIT_FLAG, set
 * by closeHandler, stops all later update-check events and error dialogs.
 */
package com.skt.RInstallAgent;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.skt.netmgr.EvObj;
import com.skt.netmgr.ProtoDef;
import com.skt.netmgr.UpdateCheckRespParser;
import com.skt.netmgr.UpdateChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RInstallAgent extends Activity {
	/**
	 * Set to true only by closeHandler; after that, update-check responses, updateCheck and
	 * finishAfterShowingAlertDialog do nothing, so only the first error dialog appears.
	 */
	private boolean EXIT_FLAG = false;
	private Handler handler;
	/**
	 * Null until a download starts; onBackPressed uses its presence to choose between the download
	 * prompt and the plain exit prompt.
	 */
	private DownLoadThread dThread;
	private Context mcontext;
	private String downLoadUrl = "";
	/**
	 * Dotted string of at least three integers, taken from the update-check response or from the
	 * launch intent; dHandler reads its first three parts as required version codes.
	 */
	private String client_version = "";
	private String apkName = "";
	private ProgressBar mProgBar = null;
	private ProgressBar mProgCircle = null;
	private TextView progressText = null;
	private TextView Toasttext = null;
	/**
	 * While true, back press pauses the download and asks to quit; it turns false when progress
	 * reports 100 under what 1 and on the data-error branch, and back press is then ignored while
	 * a download thread exists.
	 */
	private boolean alertFlag = true; // 업데이트 완료 체크 관련

	/**
	 * Message codes for handler; m_connectionType holds ConnectivityManager type constants
	 * instead, not these.
	 */
	private final int CONNECTED_3G = 1;
	private final int CONNECTED_WIFI = 2;
	private final int NETWORK_DISCONNECTED = 3;
	private WifiManager wManager = null;
	/**
	 * Stays -1 until the user picks a network in a dialog or onResume receives a result from the
	 * timer task.
	 */
	private int m_connectionType = -1;
	/**
	 * Written by ReconnectionTimerTask on the timer thread just before it restarts this activity;
	 * onResume reads it and clears it.
	 */
	private String connectionTypeFromListener = null;
	private UpdateChecker m_updateChecker = null;

	/**
	 * Kept from the first completion message; any later completion message reuses this list and
	 * ignores its own obj.
	 */
	private ArrayList<String> apkFiles = null;
	private Timer m_reconnectionTimer = null;
	/**
	 * Receives DownLoadThread messages: what 2 means finished with the list of file names in obj,
	 * what 1 and 0 carry progress in arg1, and any other value means the downloaded data was
	 * unusable.
	 */
	private Handler dHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				// 성공적으로 다운로드 됬을 경우
				if (apkFiles == null)
					apkFiles = (ArrayList<String>) msg.obj;

				String rdiagno = "";
				String rssrn = "";
				String rsinput = "";

				if (apkFiles != null) {
					// Only exact names match; a file absent from the list leaves its variable as
					// an empty string, which is still passed to the installer.
					for (String apk : apkFiles) {
						if ("RDiagno.apk".equals(apk)) {
							rdiagno = apk;
						}
						if ("rssrn.apk".equals(apk)) {
							rssrn = apk;
						}
						if ("rsinput.apk".equals(apk)) {
							rsinput = apk;
						}
					}
				}
				// Fewer than three tokens throws NoSuchElementException and a non-numeric part
				// throws NumberFormatException. For "12.5.3", RDiagno_v is 12, screen_v 5 and
				// input_v 3.
				StringTokenizer st = new StringTokenizer(client_version, ".");

				int RDiagno_v = Integer.parseInt(st.nextToken());
				int screen_v = Integer.parseInt(st.nextToken());
				int input_v = Integer.parseInt(st.nextToken());

				// Each flag stays true unless the package is installed with a version code at
				// least the required one; with 12 required, installed 12 gives false, installed 11
				// gives true, and not installed gives true.
				boolean rdiagnoInstallCheck = true;
				boolean rssrnInstallCheck = true;
				boolean rsinputInstallCheck = true;

				boolean isTStoreUtilityExist = false;
				Double ver = 0.0;

				// Presence of this separate installer package with a numeric versionName decides
				// which installer activity starts; a non-numeric versionName counts as absent.
				PackageInfo pkgSKTInstaller = Env.getPackageInfo(RInstallAgent.this, "com.skt.skaf.Z0000TSEED");
				if (pkgSKTInstaller != null) {
					Log.i("RInstallAgent", "com.skt.skaf.Z0000TSEED Version Name: " + pkgSKTInstaller.versionName);
					Log.i("RInstallAgent", "com.skt.skaf.Z0000TSEED Version Code: " + pkgSKTInstaller.versionCode);
					isTStoreUtilityExist = true;

					try {
						ver = Double.parseDouble(pkgSKTInstaller.versionName);
					} catch (NumberFormatException e) {
						isTStoreUtilityExist = false;
					}
				}

				PackageInfo pkgRDiagno = Env.getPackageInfo(RInstallAgent.this, "com.skt.RDiagno");
				if (pkgRDiagno != null) {
					if (RDiagno_v <= pkgRDiagno.versionCode) {
						rdiagnoInstallCheck = false;
					}
				}

				PackageInfo pkgScreen = Env.getPackageInfo(RInstallAgent.this, "com.rsupport.engine.screen");
				if (pkgScreen != null) {
					if (screen_v <= pkgScreen.versionCode) {
						rssrnInstallCheck = false;
					}
				}

				PackageInfo pkgInput = null;
				// The input engine is looked up under one of two package names, chosen by
				// Env.checkRSInputVersion4Embedded.
				if (Env.checkRSInputVersion4Embedded(RInstallAgent.this)) {
					pkgInput = Env.getPackageInfo(RInstallAgent.this, "com.rsupport.engine.input");
				} else {
					pkgInput = Env.getPackageInfo(RInstallAgent.this, "com.rsupport.engine.input2");
				}
				if (pkgInput != null) {
					if (input_v <= pkgInput.versionCode) {
						rsinputInstallCheck = false;
					}
				}

				// Both progress views are hidden before handing off, since this activity finishes
				// right after.
				mProgCircle.setVisibility(View.GONE);
				mProgBar.setVisibility(View.GONE);
				progressText.setText("");

				Intent intent = null;

				// No installer package gives InstallApk; a version strictly between 2.1 and 2.6
				// gives InstallSktApk; 2.6 up to below 2.8 gives InstallApk; anything else gives
				// InstallSktApk. So "2.7" gives InstallApk, "3.0" gives InstallSktApk, and "2.10"
				// parses to 2.1 and also gives InstallSktApk.
				if (!isTStoreUtilityExist) {
					intent = new Intent(RInstallAgent.this, InstallApk.class);
				} else {
					if ((2.1 < ver) && (ver < 2.6)) {
						try {
							intent = new Intent(RInstallAgent.this, InstallSktApk.class);
						} catch (Exception e) {
							intent = new Intent(RInstallAgent.this, InstallApk.class);
						}
					} else if ((ver >= 2.6) && (ver < 2.8)) {
						intent = new Intent(RInstallAgent.this, InstallApk.class);
					} else {
						intent = new Intent(RInstallAgent.this, InstallSktApk.class);
					}
				}

				// The installer receives each file name and a flag saying whether that package
				// still needs installing.
				intent.putExtra("rdiagno", rdiagno);
				intent.putExtra("rssrn", rssrn);
				intent.putExtra("rsinput", rsinput);
				intent.putExtra("rdiagnoInstallCheck", rdiagnoInstallCheck);
				intent.putExtra("rssrnInstallCheck", rssrnInstallCheck);
				intent.putExtra("rsinputInstallCheck", rsinputInstallCheck);

				RInstallAgent.this.startActivity(intent);

				// Clears this activity's history entry, which onCreate and onRestart check through
				// Env.recoverHistory.
				RInstallAgent.this.RemoveActivityHistory();
				RInstallAgent.this.finish();
			} else if (msg.what == 1) {
				// Values -1 and 0 show TEXT_INFO3, 0 also re-enables the back-press prompt, and
				// 100 shows TEXT_INFO4 and disables it; other values only move the bar.
				if (msg.arg1 == -1) {
					progressText.setText(R.string.TEXT_INFO3);
				} else if (msg.arg1 == 0) {
					alertFlag = true;
					progressText.setText(R.string.TEXT_INFO3);
				} else if (msg.arg1 == 100) {
					alertFlag = false;
					progressText.setText(R.string.TEXT_INFO4);
				}
				mProgBar.setProgress(msg.arg1);
			} else if (msg.what == 0) {
				mProgBar.setProgress(msg.arg1);
				// At 100 the bar is reset to 0 and the back-press prompt is re-enabled, so the bar
				// can count up again from the start.
				if (msg.arg1 == 100) {
					alertFlag = true;
					progressText = (TextView) findViewById(R.id.progressText);
					progressText.setText(R.string.TEXT_INFO3);
					mProgBar.setProgress(0);
				}
			} else {
				alertFlag = false; // 업데이트 완료 체크 (종료 불가능한 상태)
				finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_HE_DATA_RESPONSE);
			}
		}
	};

	/**
	 * Receives UpdateChecker responses; every message is ignored once EXIT_FLAG is set.
	 */
	Handler RInstallAgentEventHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (EXIT_FLAG == false) {
				if (msg.what == ProtoDef.HTTP_RESP_EVENT) {
					if (msg.arg1 == ProtoDef.HE_UPDATE_CHECK) {
						boolean result = false;
						EvObj evObj = (EvObj) msg.obj;
						// A timeout returns at once; the other listed exception codes break out,
						// but their dialog has already set EXIT_FLAG, so any dialog call further
						// down does nothing.
						switch (msg.arg2) {
						case ProtoDef.EXCEPTION:
						case ProtoDef.EXCEPTION_RUNTIME:
						case ProtoDef.EXCEPTION_SOCKET:
						case ProtoDef.EXCEPTION_IO:
						case ProtoDef.EXCEPTION_PROTOCOL:
						case ProtoDef.EXCEPTION_INTERRUPT:
							finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_HE_VERSION_CHECK);
							break;
						case ProtoDef.EXCEPTION_TIMEOUT:
							finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_EVENT);
							return;
						}

						// Only a status of 200 goes on to parsing; any other value is logged and
						// ends with an error dialog.
						if (evObj.m_error != 200) {
							Log.i("RInstallAgent", "error code: " + evObj.m_error);
							finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_EVENT);
						} else {
							UpdateCheckRespParser parser = new UpdateCheckRespParser(evObj.m_message);
							try {
								try {
									// result turns true only when parse returns normally, so the
									// finally block below ends the handler after any parse
									// failure.
									parser.parse();
									result = true;
								} catch (ParserConfigurationException e) {
									e.printStackTrace();
									finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_HE_PARSE);
								} catch (SAXException e) {
									e.printStackTrace();
									finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_HE_PARSE);
								} catch (IOException e) {
									e.printStackTrace();
									finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_HE_PARSE);
								}
							} finally {
								// 파싱에 실패하면 여기서 처리를 끝낸다.
								if (!result) {
									return;
								}
							}
							// m_code must be integer text or Integer.valueOf throws.
							// client_version is stored before the switch because dHandler needs it
							// after the download. Code 1 downloads from the URL in m_message, 0
							// launches the target app, and 7, 9 and any other value end in
							// different error dialogs.
							int code = Integer.valueOf(parser.m_code);
							client_version = parser.m_client_version;
							switch (code) {
							case 1:
								downloadServiceStart(parser.m_message);
								break;
							case 0:
								runRdiagno();
								break;
							case 7:
								finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_NOMODEL);
								break;
							case 9:
								finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_HE_VERSION_CHECK);
								break;
							default:
								finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_RDIAGNO);
								break;
							}
						}
					}
				}
			}
		}
	};

	public void RemoveActivityHistory() {
		// Uses the same class-name key that onCreate passes to Env.addHistory.
		Env.removeHistory(getClass().toString());
	}

	/**
	 * Three launch extras pick the path: runRdiagno launches the target app, RDiagnoFromStart
	 * downloads straight away with the URL and version from the intent and skips the update check,
	 * and otherwise a connection message is posted or the network dialog is shown.
	 */
	public void WifiCheck() {
		Intent intent = getIntent();
		boolean bRDiagnoFromStart = intent.getBooleanExtra("RDiagnoFromStart", false);
		boolean bSettings = intent.getBooleanExtra("settings", false);
		boolean bRunRdiagno = intent.getBooleanExtra("runRdiagno", false);

		if (bRunRdiagno) {
			runRdiagno();
		} else if (bRDiagnoFromStart) {
			// The progress layout must be set first because downloadServiceStartRdiagno looks up
			// its views.
			setContentView(R.layout.progress);

			downLoadUrl = intent.getStringExtra("downLoadUrl");
			client_version = intent.getStringExtra("clientVersion");

			downloadServiceStartRdiagno(downLoadUrl);
		} else {
			if (bSettings) { // settings 창에서 돌아온 경우
				Message msg;
				if (m_connectionType == CONNECTED_3G) {
					msg = Message.obtain(handler, CONNECTED_WIFI, 0, 0);
				} else {
					msg = Message.obtain(handler, CONNECTED_3G, 0, 0);
				}
				handler.sendMessage(msg);
			} else if (ChkConnectWifi() == true) {
				Message msg = Message.obtain(handler, CONNECTED_WIFI, 0, 0);
				handler.sendMessage(msg);
			} else {
				AlertDlgShow();
			}
		}
	}

	/**
	 * Yes records Wi-Fi, opens Wi-Fi settings and starts polling for a Wi-Fi connection; No
	 * records mobile and either asks to enable mobile data or, if data is already connected, posts
	 * CONNECTED_3G directly.
	 */
	private void AlertDlgShow() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.SELECT_QUESTION2).setCancelable(false)
				.setPositiveButton(R.string.DIALOG_YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						m_connectionType = ConnectivityManager.TYPE_WIFI;
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
						startReconnectionTimer(ConnectivityManager.TYPE_WIFI);
					}
				}).setNegativeButton(R.string.DIALOG_NO, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						m_connectionType = ConnectivityManager.TYPE_MOBILE;
						if (ChkConnectWifi() == true) {
							// Wi-Fi is switched off here so that the mobile network is the one
							// used.
							wManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							wManager.setWifiEnabled(false);
						}
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

						int data_state = tm.getDataState();

						if (TelephonyManager.DATA_CONNECTED != data_state) {
							setDataState(tm);
						} else {
							Message msg = Message.obtain(handler, CONNECTED_3G, 0, 0);
							handler.sendMessage(msg);
						}
					}
				});
		AlertDialog alert = adb.create();
		alert.show();
	}

	/**
	 * Reads the first line of RDiagno.txt in external storage, trimmed, as the host; a missing
	 * file, an empty file or a read error leaves Env.strHost null.
	 */
	private String getUrl() {
		// 파일에서 IP정보를 가져온다.
		Env.strHost = null;
		FileInputStream fis;
		try {
			File path = new File(Environment.getExternalStorageDirectory() + "/RDiagno.txt");
			fis = new FileInputStream(path);
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));

			String strPath = bufferReader.readLine();
			bufferReader.close();
			if (strPath != null) {
				Env.strHost = strPath.trim();
			}
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		}

		return Env.strHost;
	}

	@Override
	protected void onRestart() {
		// A history entry on restart means this screen should not show again, so it finishes.
		if (Env.recoverHistory(this, this.getClass()) == true) {
			finish();
		}
		super.onRestart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 현재 히스토리가 존재하는 경우 실행하지 않는다.
		if (Env.recoverHistory(this, this.getClass()) == true) {
			finish();
		} else {
			Env.addHistory(this.getClass().toString());

			setContentView(R.layout.main);
			mcontext = getApplicationContext(); // APK 삭제

			// In airplane mode the dialog is shown before handler is created, so handler stays
			// null on this path.
			if (isAirplaneModeOn(mcontext)) {
				finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_AIRPLANE);
			} else {
				//처음 handler
				handler = new Handler() {
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case CONNECTED_3G: // 최초로 WCDMA만 켜진 상태를 체크할 경우에&데이터 통신으로 전환할 경우에 발생함
							updateCheck();
							WcdmaMsg();
							break;
						case CONNECTED_WIFI:
							updateCheck();
							break;
						case NETWORK_DISCONNECTED:
							finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.DIALOG_NETWORK_CONNECTION_FAIL);
							break;
						}
					}
				};

				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				int simState = tm.getSimState();

				// sim 카드가 없는 경우
				if (simState == TelephonyManager.SIM_STATE_ABSENT) {
					setContentView(R.layout.main);
					finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_NO_USIM);
				} else {
					// If the target app's process is already running, it is brought up directly
					// and the update check is skipped.
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
					if (runningApps != null) {
						for (RunningAppProcessInfo rap : runningApps) {
							if (rap.processName.equals("com.skt.RDiagno")) {
								runRdiagno();
								return;
							}
						}
					}
					if (Env.HTTP_HOST == null && Env.DATA_URL == null) {
						if (getUrl() != null) {
							Env.HTTP_HOST = Env.strHost;
							Env.COMMERCIAL_VERSION = false;
						} else {
							Env.HTTP_HOST = "update-host.example";
							Env.COMMERCIAL_VERSION = true;
						}
						Env.DATA_URL = String.format("http://%s:%d/%s", Env.HTTP_HOST, Env.HTTP_PORT, Env.DEV_DATA_URL);
					}
					// 개발서버 접속여부를 결정한다.
					if (Env.COMMERCIAL_VERSION == false) {
						AlertDialog.Builder dlg = new AlertDialog.Builder(this);
						dlg.setMessage(R.string.SELECT_QUESTION_CONNECT_DEV_SERVER).setCancelable(false)
								.setPositiveButton(R.string.DIALOG_YES, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										WifiCheck();
									}
								});
						dlg.show();
					} else {
						WifiCheck();
					}
				}
			}
		}
	}

	/**
	 * Deletes from the app's private files every name containing one of four names; matching uses
	 * contains, so a name such as "old_rssrn.apk" is removed too.
	 */
	private void deleteFile() {
		String[] existFiles = mcontext.fileList();
		String filename;

		for (int i = 0; i < existFiles.length; i++) {
			filename = existFiles[i];

			// 압축으로 풀린 파일 rsinput.apk
			if (filename.contains("rsinput.apk")) {
				mcontext.deleteFile(filename);
			}
			// 압축으로 풀린 파일 RDiagno.apk
			if (filename.contains("RDiagno.apk")) {
				mcontext.deleteFile(filename);
			}
			// 압축으로 풀린 파일 rssrn.apk
			if (filename.contains("rssrn.apk")) {
				mcontext.deleteFile(filename);
			}
			// 압축된 원본 파일 package.zip
			if (filename.contains("package.zip")) {
				mcontext.deleteFile(filename);
			}
		}
	}

	/**
	 * Back never simply finishes. With a download thread and alertFlag true, waitFlag is set on
	 * the thread and on ZipUtil while the dialog is up and cleared on No; with a thread and
	 * alertFlag false, back does nothing.
	 */
	public void onBackPressed() {
		if (dThread != null) {
			if (alertFlag == true) {
				// 패키지 다운로드중 일 경우(업데이트 불가능한 주요 부분)
				dThread.waitFlag = true;
				ZipUtil.waitFlag = true;

				AlertDialog.Builder adb = new AlertDialog.Builder(RInstallAgent.this);
				adb.setTitle(R.string.DIALOG_TITLE1);
				adb.setMessage(R.string.SELECT_QUESTION1).setCancelable(false)
						.setPositiveButton(R.string.DIALOG_YES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								CloseHandlerAndFinish();
							}
						}).setNegativeButton(R.string.DIALOG_NO, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dThread.waitFlag = false;
								ZipUtil.waitFlag = false;
							}
						});

				AlertDialog alert = adb.create();
				alert.show();
			}
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(RInstallAgent.this);
			adb.setTitle(R.string.DIALOG_TITLE1);
			adb.setMessage(R.string.SELECT_QUESTION1).setCancelable(false)
					.setPositiveButton(R.string.DIALOG_YES, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							CloseHandlerAndFinish();
						}
					}).setNegativeButton(R.string.DIALOG_NO, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Action for 'Cancel'
						}
					});

			AlertDialog alert = adb.create();
			alert.show();
		}
	}

	public void WcdmaMsg() {
		// Looks the view up in whichever layout is current when called.
		Toasttext = (TextView) findViewById(R.id.WcdmaMsg);
		Toasttext.setText(R.string.MSG_TOAST1);
	}

	protected void onDestroy() {
		Log.i("RInstallAgent", "RInstallAgent.java onDestroy");
		// Removes the history entry and stops the timer so neither outlives this instance.
		RemoveActivityHistory(); // 히스토리 제거
		stopReconnectionTimer();
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Turns a timer result into a handler message: mobile gives CONNECTED_3G, wifi gives
	 * CONNECTED_WIFI, and airplane or anything else gives NETWORK_DISCONNECTED. The field is then
	 * cleared so a later resume does not send it again.
	 */
	protected void onResume() {
		Message msg = null;

		if (connectionTypeFromListener != null) {
			if (connectionTypeFromListener.compareTo("mobile") == 0) {
				m_connectionType = ConnectivityManager.TYPE_MOBILE;
				msg = Message.obtain(handler, CONNECTED_3G, 0, 0);
				handler.sendMessage(msg);
			} else if (connectionTypeFromListener.compareTo("wifi") == 0) {
				m_connectionType = ConnectivityManager.TYPE_WIFI;
				msg = Message.obtain(handler, CONNECTED_WIFI, 0, 0);
				handler.sendMessage(msg);
			} else if (connectionTypeFromListener.compareTo("airplane") == 0) {
				m_connectionType = -1;
				msg = Message.obtain(handler, NETWORK_DISCONNECTED, 0, 0);
				handler.sendMessage(msg);
			} else {
				m_connectionType = -1;
				msg = Message.obtain(handler, NETWORK_DISCONNECTED, 0, 0);
				handler.sendMessage(msg);
			}
		}

		connectionTypeFromListener = null;

		// Shows the waiting layout only once a network type is known and the spinner has not yet
		// been built.
		if (m_connectionType != -1 && mProgCircle == null) {
			setContentView(R.layout.progress);
			progressText = (TextView) findViewById(R.id.progressText);
			if (m_connectionType == ConnectivityManager.TYPE_MOBILE)
				progressText.setText(R.string.TEXT_WAIT_WCDMA);
			else
				progressText.setText(R.string.TEXT_WAIT_WIFI);

			mProgCircle = (ProgressBar) findViewById(R.id.progcircle);
			mProgCircle.setIndeterminate(true);
		}

		// 잠금 방지
		Window win = getWindow();
		if (win != null) {
			win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		super.onResume();
	}

	public static boolean isAirplaneModeOn(Context context) {
		// Reads the global airplane key through Settings.System with 0 as default, so an unset
		// value counts as off.
		return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Returns false when the service is unavailable, when Wi-Fi info is missing (the exception is
	 * caught) or when Wi-Fi is not connected.
	 */
	boolean ChkConnectWifi() {
		ConnectivityManager m_NetConnectMgr;
		boolean bConnect = false;

		m_NetConnectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (m_NetConnectMgr != null) {
			try {
				NetworkInfo info = m_NetConnectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				bConnect = info.isConnected();
			} catch (Exception e) {
			}
		}
		return bConnect;
	}

	/**
	 * Yes opens wireless settings and polls for a mobile connection; No ends with the network
	 * failure dialog through handler.
	 */
	public void setDataState(TelephonyManager tm) {
		AlertDialog.Builder adb = new AlertDialog.Builder(RInstallAgent.this);
		adb.setMessage(R.string.SELECT_QUESTION3).setCancelable(false)
				.setPositiveButton(R.string.DIALOG_YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						startReconnectionTimer(ConnectivityManager.TYPE_MOBILE);
					}
				}).setNegativeButton(R.string.DIALOG_NO, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Message msg = Message.obtain(handler, NETWORK_DISCONNECTED, 0, 0);
						handler.sendMessage(msg);
					}
				});

		AlertDialog alert = adb.create();
		alert.show();
	}

	/**
	 * Builds the progress layout only the first time, shows any progress view that was hidden, and
	 * creates the UpdateChecker once.
	 */
	private void updateCheck() {
		if (EXIT_FLAG == false) {
			if (mProgCircle == null) {
				setContentView(R.layout.progress);
				progressText = (TextView) findViewById(R.id.progressText);
				progressText.setText(R.string.TEXT_INFO1);

				mProgCircle = (ProgressBar) findViewById(R.id.progcircle);
				mProgCircle.setIndeterminate(true);
			}

			// 진행바가 없어진상태라면 다시 생성한다.
			if (progressText != null && progressText.getVisibility() == View.GONE)
				progressText.setVisibility(View.VISIBLE);
			if (Toasttext != null && Toasttext.getVisibility() == View.GONE)
				Toasttext.setVisibility(View.VISIBLE);
			if (mProgCircle != null && mProgCircle.getVisibility() == View.GONE)
				mProgCircle.setVisibility(View.VISIBLE);

			// updatecheck 시작
			if (m_updateChecker == null) {
				m_updateChecker = new UpdateChecker(this, RInstallAgentEventHandler);
			}
			// A repeat connection message calls start again on the same checker; the
			// IllegalThreadStateException this may raise is only logged.
			try {
				m_updateChecker.start();
			} catch (IllegalThreadStateException e) {
				Log.i("RInstallAgent", "IllegalThreadStateException");
			}
		}
	}

	/**
	 * Relies on updateCheck having set the progress layout and mProgCircle. The thread's fields
	 * are set before start, and it runs as a daemon so it does not keep the process alive.
	 */
	private void downloadServiceStart(String downLoadUrl) {
		apkName = "package.zip";
		progressText = (TextView) findViewById(R.id.progressText);
		progressText.setText(R.string.TEXT_INFO2);
		mProgCircle.setVisibility(View.GONE);
		mProgBar = (ProgressBar) findViewById(R.id.progress);
		mProgBar.setVisibility(View.VISIBLE);

		dThread = new DownLoadThread(dHandler);
		dThread.downLoadUrl = downLoadUrl;
		dThread.apkName = apkName;
		dThread.context = this;

		dThread.setDaemon(true);
		dThread.start();
	}

	/**
	 * Unlike downloadServiceStart, looks up the spinner itself because updateCheck has not run on
	 * this path; the spinner ends INVISIBLE since the later call wins.
	 */
	private void downloadServiceStartRdiagno(String downLoadUrl) {
		apkName = "package.zip";
		progressText = (TextView) findViewById(R.id.progressText);
		progressText.setText(R.string.TEXT_INFO2);

		mProgBar = (ProgressBar) findViewById(R.id.progress);
		mProgBar.setVisibility(View.VISIBLE);
		mProgCircle = (ProgressBar) findViewById(R.id.progcircle);
		mProgCircle.setVisibility(View.GONE);
		mProgCircle.setVisibility(View.INVISIBLE);

		dThread = new DownLoadThread(dHandler);
		dThread.downLoadUrl = downLoadUrl;
		dThread.apkName = apkName;
		dThread.context = this;
		dThread.setDaemon(true);
		dThread.start();
	}

	/**
	 * Starts the target app by explicit component in a new task, passing the host and commercial
	 * flag, then cleans up and exits; any exception from the launch, such as the app not being
	 * installed, ends in an error dialog.
	 */
	private void runRdiagno() {
		try {
			ComponentName compName = new ComponentName("com.skt.RDiagno", "com.skt.RDiagno.agreement_ui");
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setComponent(compName);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// RDiagno에서 commercial여부 및 ip정보를 파악하기 위해서 나가는 인자값.
			i.putExtra("hostip", Env.HTTP_HOST);
			i.putExtra("commercial", Env.COMMERCIAL_VERSION);
			startActivity(i);
			CloseHandlerAndFinish();
		} catch (Exception e) {
			finishAfterShowingAlertDialog(R.string.DIALOG_TITLE1, R.string.ERROR_MSG_RDIAGNO);
		}
	}

	/**
	 * Order matters: leftover files are deleted and checks stopped before the activity finishes
	 * and Exit.ExitApp runs.
	 */
	private void CloseHandlerAndFinish() {
		deleteFile(); // 압축이 풀린 상태면(FILE MOVE 되기 이전) 삭제된다.
		closeHandler();
		finish();
		Exit.ExitApp(mcontext);
	}

	/**
	 * Stops the reconnection timer, ends a running update checker and sets EXIT_FLAG so no later
	 * event is handled.
	 */
	private void closeHandler() {
		stopReconnectionTimer();

		if (m_updateChecker != null && m_updateChecker.isRun()) {
			m_updateChecker.exit();
			m_updateChecker = null;
		}
		// 더이상 업데이트 체크용 이벤트 불가.
		EXIT_FLAG = true;
	}

	/**
	 * Only the first call has any effect; cleanup happens at once, while finishing and
	 * Exit.ExitApp wait for the Close button.
	 */
	private void finishAfterShowingAlertDialog(int a_title, int a_message) {
		if (EXIT_FLAG == false) {
			deleteFile(); // 압축이 풀린 상태면(FILE MOVE 되기 이전) 삭제된다.
			closeHandler();

			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(a_title);
			bld.setMessage(a_message);
			bld.setCancelable(false);
			bld.setPositiveButton(R.string.DIALOG_CLOSE, new android.content.DialogInterface.OnClickListener() {
				public void onClick(android.content.DialogInterface dialog, int which) {
					finish();
					Exit.ExitApp(mcontext);
				}
			});
			bld.show();
		}
	}

	/**
	 * Replaces any running timer; the new task first runs after 10 ms and then every PERIOD of
	 * 1000 ms.
	 */
	private void startReconnectionTimer(int a_type) {
		if (m_reconnectionTimer != null) {
			m_reconnectionTimer.cancel();
			m_reconnectionTimer = null;
		}
		if (m_reconnectionTimer == null) {
			m_reconnectionTimer = new Timer("ReconnectionTimer");
			m_reconnectionTimer.schedule(new ReconnectionTimerTask(this, a_type), 10, ReconnectionTimerTask.PERIOD);
		}
	}

	private void stopReconnectionTimer() {
		if (m_reconnectionTimer != null) {
			m_reconnectionTimer.cancel();
			m_reconnectionTimer = null;
		}
	}

	/**
	 * Polls the active network once per tick, writes its verdict into the activity's
	 * connectionTypeFromListener, cancels itself and starts RInstallAgent again so onResume can
	 * act on it.
	 */
	public static class ReconnectionTimerTask extends TimerTask {
		public static final int PERIOD = 1000;
		public static final int MAX_RETRY_COUNT = 30;
		private static final int MAX_CONSECUTIVE_RECONNECTION = 3;
		/**
		 * Shared by all tasks and raised by each constructor; the fourth task finds it above 3 and
		 * cancels on its first run without reporting.
		 */
		private static int CONSECUTIVE_RECONNECTION = 0;

		private ConnectivityManager m_cm = null;
		private RInstallAgent m_activity = null;
		private int m_timerCount = 0;
		private int m_type;

		public ReconnectionTimerTask(RInstallAgent a_activity, int a_type) {
			m_activity = a_activity;
			CONSECUTIVE_RECONNECTION++;
			m_type = a_type;
		}

		public static int getConsecutiveReconnectionCount() {
			return CONSECUTIVE_RECONNECTION;
		}

		public static void clearConsecutiveReconnectionCount() {
			CONSECUTIVE_RECONNECTION = 0;
		}

		public static boolean isAirplaneModeOn(Context a_context) {
			return Settings.System.getInt(a_context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}

		/**
		 * m_timerCount counts ticks; a connection on the requested type is reported at once, one
		 * on another type only after 30 ticks, airplane mode at once, and no connection as "none"
		 * after 30 ticks.
		 */
		public void run() {
			boolean connected = false;
			if (CONSECUTIVE_RECONNECTION > MAX_CONSECUTIVE_RECONNECTION) {
				cancel();
			} else {
				m_timerCount++;
				if (m_cm == null) {
					m_cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				}
				NetworkInfo ni = m_cm.getActiveNetworkInfo();
				if (ni != null) {
					if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
						Log.i("RInstallAgent", "Active Network is WIFI");
					} else {
						Log.i("RInstallAgent", "Active Network is MOBILE");
					}
					switch (ni.getState()) {
					case CONNECTED: {
						connected = true;
						break;
					}
					case CONNECTING:
						// CONNECTING restarts the count, so the 30-tick limit is measured from the
						// last tick seen connecting.
						m_timerCount = 0;
					}
				}
				if (connected) {
					// ni cannot be null here because connected is set only when ni was present.
					if (m_type == ni.getType()) {
						if (m_type == ConnectivityManager.TYPE_WIFI) {
							cancel();
							Intent i = new Intent(m_activity, RInstallAgent.class);
							m_activity.connectionTypeFromListener = "wifi";
							m_activity.startActivity(i);
						} else {
							cancel();
							Intent i = new Intent(m_activity, RInstallAgent.class);
							m_activity.connectionTypeFromListener = "mobile";
							m_activity.startActivity(i);
						}
					} else {
						if (m_timerCount >= MAX_RETRY_COUNT) {
							cancel();
							Intent i = new Intent(m_activity, RInstallAgent.class);
							if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
								m_activity.connectionTypeFromListener = "mobile";
							} else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
								m_activity.connectionTypeFromListener = "wifi";
							} else {
								m_activity.connectionTypeFromListener = "none";
							}
							m_activity.startActivity(i);
						}
					}
				} else {
					if (isAirplaneModeOn(m_activity)) {
						cancel();
						Intent i = new Intent(m_activity, RInstallAgent.class);
						m_activity.connectionTypeFromListener = "airplane";
						m_activity.startActivity(i);
					} else {
						if (m_timerCount >= MAX_RETRY_COUNT) {
							cancel();
							Intent i = new Intent(m_activity, RInstallAgent.class);
							m_activity.connectionTypeFromListener = "none";
							m_activity.startActivity(i);
						}
					}
				}
			}
		}
	}

	protected void onPause() {
		// Releases the keep-screen-on flag that onResume adds.
		Window win = getWindow();
		if (win != null) {
			win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		super.onPause();
	}

}
