/*
 * Takes a browser or intent URI whose printData query parameter holds text, and prints it on an
 * ESC/POS printer over Bluetooth, Wi-Fi or USB. onCreate resolves the settings folder, then
 * loadSettingFile reads the saved printer address, interface index and language, and Init_Setting
 * prepares the port objects. A printData value that carries the command marker only changes and
 * saves the code page. Any other value starts one of three AsyncTasks, which connect, create
 * escpPrinter and call printWebData in the background. On the UI thread the task then either
 * disconnects and finishes, or offers RETRY and CANCEL.
 */
package com.dravalor.escp.mobileprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dravalor.jpos.printer.ESCPOSPrinter;
import com.dravalor.port.android.BluetoothPort;
import com.dravalor.port.android.USBPort;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPort;
import com.dravalor.request.android.RequestHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class WebIntentActivity extends Activity {
	
	private static final String TAG = "Dravalor";
	
	/**
	 * Interface indices match the digit stored in the PrinterInterface file; values below USB_POS
	 * need a saved address.
	 */
	private static final int BLUETOOTH 	= 0;
	private static final int WiFi 	= 1;
	private static final int USB_POS = 2;
	private static final int USB_MOBILE = 3;
	
	private int nCurrentInterface = BLUETOOTH; 
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request code passed with the system enable-Bluetooth request.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	private BluetoothPort bluetoothPort;
	private WiFiPort wifiPort;
	private UsbManager mUsbManager;
	private USBPort port;
	private USBPortConnection connection;
	private final static int BT_PRINTER = 0x600;
	private Thread wfThread;
	private Thread btThread;
	private BluetoothDevice btDev;

	private boolean disconnectflags;
	/**
	 * Default folder under the external storage root; onCreate replaces it on Android 11 and
	 * later.
	 */
	private String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "//temp";
	/**
	 * Paths of the three settings files, set in onCreate; the str_ fields hold the raw text read
	 * from each file.
	 */
	private String configAddress;
	private String configInterface;
	private String str_configAddress = "";
	private String str_configInterface = "";
	private String configCharset;
	private String str_configCharset = "";
	/**
	 * Shared by the connection tasks, each of which assigns it before calling printWebData.
	 */
	ESCPOSPrinter escpPrinter;
	String v_printData = "";
	
	/**
	 * Single-letter language codes, as stored in PrinterLanguage and sent after the LANGUAGE
	 * prefix in a command.
	 */
	private static final String ENG = "E";  	// English
	private static final String KOR = "K"; 		// Korean
	private static final String JAP = "J"; 		// Japan
	private static final String CHI = "C"; 		// China
	private static final String LANGUAGE = "L";
	/**
	 * Java charset name for the printer; empty means printWebData leaves the printer charset
	 * untouched.
	 */
	String charset = "";
	//Web의 명령어 정보
	private static final String DRAVALOR_CMD = "_SEWOOCMDTYPE=";

	/**
	 * Each file is read with a single read into a 128-char buffer, so only its first 128
	 * characters count; empty files leave the defaults in place.
	 */
	private void loadSettingFile() {
		
		char[] readBuffer = new char[128];
		int n;
		/**
		 * Connection History : Printer Address
		 */		 
		try {
			FileReader fReader = new FileReader(configAddress);
			n = fReader.read(readBuffer);
            if (n > 0) {
                str_configAddress = new String(readBuffer, 0, n);
            }
			fReader.close();
		} catch (FileNotFoundException e) {
			Log.i(TAG, "Connection history not exists.");
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		/**
		 * Connection History : Interface Index(Bluetooth, WiFi, USB)
		 */		 
		try {
			FileReader fReader = new FileReader(configInterface);
			n = fReader.read(readBuffer);
			if (n > 0) {
				str_configInterface = new String(readBuffer, 0, n);
                // Any non-empty value other than 0, 1 or 2 selects USB_MOBILE, so a stored "3" or
                // "x" both mean the mobile USB printer.
                if(str_configInterface.equals("0"))
                	nCurrentInterface = BLUETOOTH;
                else if(str_configInterface.equals("1"))
                	nCurrentInterface = WiFi;
                else if(str_configInterface.equals("2"))
                	nCurrentInterface = USB_POS;
                else 
                	nCurrentInterface = USB_MOBILE;
          } else {
        	  nCurrentInterface = BLUETOOTH;
          }
			fReader.close();
		} catch (FileNotFoundException e) {
			// With no interface file, creates the folder (one level only) and writes "0", so the
			// next launch reads Bluetooth.
			File file = new File (dir);
			if(!file.exists()) {
				file.mkdir(); 
			}
			nCurrentInterface = BLUETOOTH;
            try {
                FileWriter fWriter = new FileWriter(configInterface);
                fWriter.write(String.valueOf(nCurrentInterface));
                fWriter.flush();
                fWriter.close();

            } catch (IOException e1) {
                e1.printStackTrace();
            }
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		try {
			FileReader fReader = new FileReader(configCharset);
			n = fReader.read(readBuffer);
			if (n > 0) {
				str_configCharset = new String(readBuffer, 0, n);
                // "K" maps to EUC-KR; "E", any unknown code and a missing file all leave charset
                // empty.
                if(str_configCharset.equals(KOR)){
                	//한국어: EUC-KR
                	charset = "EUC-KR";
                }else if(str_configCharset.equals(JAP)){
                	//일본어: Shift_JIS
                	charset = "Shift_JIS";
                }else if(str_configCharset.equals(CHI)){
                	//중국어: GB2312
                	charset = "GB2312";
                }else{
                	charset = "";
                }
            }
			fReader.close();
		} catch (FileNotFoundException e) {
			Log.i(TAG, "Connection history not exists.");
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intent_layout);
		
        // Android 11 (API 30, R) and later use the app-specific external folder instead of the
        // shared storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dir = getExternalFilesDir(null).getPath() + "/temp";
        }

		// Paths are built after dir is final, and loading runs before Init_Setting, whose
		// Bluetooth adapter btConn needs.
		configAddress = dir + "/PrinterAddress";
		configInterface = dir + "/PrinterInterface";
		configCharset = dir + "/PrinterLanguage";
		
		loadSettingFile();
		Init_Setting();	// 변수 및 프린터 연결 방식 호출

		// Intent data = (URI 정보)를 Uri uri 변수에 저장
		Intent intent = getIntent();
		Uri uri = intent.getData();

        // With no data URI nothing is printed and the activity stays open.
        if(uri != null){
			v_printData = "";

			// Opaque URIs cannot carry query parameters, so they count as missing; a missing
			// printData closes the activity.
			String printData = uri.isHierarchical() ? uri.getQueryParameter("printData") : null;
			if(printData == null){
				finish();
				return;
			}
			v_printData = printData;

			// Bluetooth/WiFi 프린터 주소가 설정되어 있지 않을 경우 중단
			if(str_configAddress.equals("") && nCurrentInterface < USB_POS){
				Toast.makeText(getApplicationContext(), "Not Connect Printer", Toast.LENGTH_SHORT).show();
				return ;
			}
			
			//going to check command is not print data for mobile
			if(v_printData.length() > 15 && v_printData.indexOf(DRAVALOR_CMD)!=-1){
				int start = v_printData.indexOf("=");
				if(start != -1){
					if(v_printData.startsWith(LANGUAGE, start+1)){
						int idx = v_printData.indexOf(",");
						
						if(idx != -1){
							setCodePage(v_printData.substring(idx+1));
						}
					}
				}
				
				// A command never prints, whether or not it set a code page.
				finish();
				return;
			}
			
			//선택된 인터페이스로 프린터에 연결하여 출력
            try {
                // Bluetooth resolves the saved MAC address to a device; Wi-Fi passes the saved
                // address string; both USB modes take the last branch.
                if(nCurrentInterface == BLUETOOTH)
                    btConn(mBluetoothAdapter.getRemoteDevice(str_configAddress));
                else if(nCurrentInterface == WiFi)
                    wifiConn(str_configAddress);
                else
                    usbConn();

            } catch (IOException e) {
                e.printStackTrace();
            }
		}
	}
	
	/**
	 * Uses the same code-to-charset mapping as loadSettingFile, and saves the raw code so the next
	 * launch restores the same charset.
	 */
	private void setCodePage(String codepage){
		if(codepage.equals(KOR)){
        	//한국어: EUC-KR
        	charset = "EUC-KR";
        }else if(codepage.equals(JAP)){
        	//일본어: Shift_JIS
        	charset = "Shift_JIS";
        }else if(codepage.equals(CHI)){
        	//중국어: GB2312
        	charset = "GB2312";
        }else{
        	charset = "";
        }
		
		saveCodePage(codepage);
	}
	
	/**
	 * Overwrites PrinterLanguage with just the code letter, creating the folder first if needed.
	 */
	private void saveCodePage(String codepage){
		try {
			File file = new File (dir);
			if(!file.exists()) {
				file.mkdir();
			}
			FileWriter fWriter = new FileWriter(configCharset);
			fWriter.write(codepage);
			fWriter.flush();
			fWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	//Bluetooth 설정 
	private void bluetoothSetup(){
		/**
		 * 1.Initialize Bluetooth adapter
		 * - 블루투스 어댑터를 설정하는 단계로 Bluetooth package의 API 관련 진입점
		 * , 모든 블루투스 동작(기기 검색, 등록된 기기 리스트등)은 BluetoothAdapter를 사용함
		 */
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth.
		if (mBluetoothAdapter == null) {
			return;
		}
		
		// Only asks the user to turn Bluetooth on; setup does not wait for the answer.
		if (!mBluetoothAdapter.isEnabled()) { // 현재 블루투스 기능이 켜져있는지 여부(isEnabled)에 따라 분기
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} 
	}
	
	/**
	 * Gets the shared Bluetooth and Wi-Fi port instances and builds a USBPort from the system USB
	 * manager and this context.
	 */
	public void Init_Setting() {
		disconnectflags = false;
		//블루투스 설정 
		bluetoothSetup();
		// Class Instance 생성 
		bluetoothPort = BluetoothPort.getInstance();
		wifiPort = WiFiPort.getInstance();
		// USB 설정 
		mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
		port = new USBPort(mUsbManager, this);
	}

	/**
	 * Sends the text and returns the printer status read by printerResults; the tasks treat 0 as
	 * success and anything else as an error. An encoding failure returns 0.
	 */
	private int printWebData() {
		try {
			int result = 0;
			if (v_printData != null) {
				/**
				 * 인코딩 CodePage 설정
				 */
				
				if(!charset.equals("")){
					escpPrinter.setCharSet(charset);
				}
				escpPrinter.setWeb(1);
				/**
				 * 2. Web에서 받은 데이터를 출력
				 */
				escpPrinter.printNormal(v_printData);
				result = escpPrinter.printerResults(10000);
			}
			return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	//BT 인터페이스 연결
	private void btConn(BluetoothDevice btDev) throws IOException {
		// Each attempt needs a new task object, because an AsyncTask instance can only be executed
		// once.
		new connBT().execute(btDev);
	}	
	/**
	 * The spinner appears on the UI thread, the connect and print run in the background, and
	 * onPostExecute cleans up or offers a retry.
	 */
	class connBT extends AsyncTask<BluetoothDevice, Void, Integer> {
		private final ProgressDialog dialog = new ProgressDialog(WebIntentActivity.this);
		AlertDialog.Builder alert = new AlertDialog.Builder(WebIntentActivity.this);
		
		@Override
		protected void onPreExecute() {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Printing...");
			// Not cancelable, so the user cannot dismiss it while the print is still running.
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(BluetoothDevice... devices) {
			// 0 means connected and -1 means the connect failed; a successful connect is then
			// replaced by the print result.
			Integer retVal = null;

			try {
				bluetoothPort.connect(devices[0]);
				retVal = Integer.valueOf(0);
			} catch (IOException e1) {
				retVal = Integer.valueOf(-1);
			}

			if (retVal == 0) { // 연결에 성공한 경우

				/**
				 * 2. RequestHandler 스레드 시작
				 */
				if (btThread == null) {
					RequestHandler rh = new RequestHandler();
					btThread = new Thread(rh);
					btThread.start();

				/**
				 * 1. ESCPOSPrinter 인스턴스 생성
				 */
				if(nCurrentInterface < USB_POS)
					escpPrinter = new ESCPOSPrinter();
				}

				retVal = printWebData();	// 설정한 데이터를 출력하는 함수 호출
			}
			return retVal;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Success: disconnect, stop the handler thread, and clear the field so a later job
			// starts a new thread, then close the activity.
			if (result == 0) { // doInBackground 의 리턴값이 0일 경우
				try {

					if (bluetoothPort.isConnected()) {
						bluetoothPort.disconnect();
					}

					if (btThread != null && btThread.isAlive()) {
						btThread.interrupt();
						btThread = null; // Dispose thread
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
				finish(); // 액티비티 종료
			} else { // doInBackground 의 리턴값이 0이 아닐 경우
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}

				// 연결 예외처리
				alert.setTitle("Error")
						.setMessage("Failed to connect or printing.")
						.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												//액티비티 종료
												dialog.dismiss();
												try {
													if (bluetoothPort.isConnected()) {
														bluetoothPort.disconnect();
													}
													if (btThread != null && btThread.isAlive()) {
														btThread.interrupt();
														btThread = null; // Dispose thread
													}
												} catch (IOException e) {
													e.printStackTrace();
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												finish();
											}
										})
						.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												try { // btConn 호출로 연결을 재시도
													// RETRY resolves the saved address again and starts
													// a new task.
													btConn(mBluetoothAdapter.getRemoteDevice(str_configAddress));
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										})
						.show();
			}
			super.onPostExecute(result);
		}
	}
	
	//Wi-Fi 인터페이스 연결
	private void wifiConn(String address) throws IOException{
		new connWF().execute(address);
	}
	/**
	 * Follows the same flow as connBT, but over a TCP connection to the saved address.
	 */
	class connWF extends AsyncTask<String, Void, Integer> {
		private final ProgressDialog dialog = new ProgressDialog(WebIntentActivity.this);
		private final AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebIntentActivity.this);
		
		@Override
		protected void onPreExecute() {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Printing...");
			dialog.setCancelable(false);
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... addresses) {
			Integer retVal = null;
			
			//1. 선택한 IP 장치와 TCP 연결 생성 
			try {
				wifiPort.connect(addresses[0]);
				retVal = Integer.valueOf(0);
			} catch (IOException e){
				e.printStackTrace();
				retVal = Integer.valueOf(-1);
			}
			
			if(retVal == 0){ // 연결에 성공한 경우

				    // The printer is created only together with a new handler thread, just as in
				    // connBT.
				    if(wfThread==null){
						RequestHandler rh = new RequestHandler();
						wfThread = new Thread(rh);
						wfThread.start();

						/**
						 * 1. ESCPOSPrinter 인스턴스 생성
						 */
						if(nCurrentInterface < USB_POS)
							escpPrinter = new ESCPOSPrinter();
				    }

					/**
					 * 2. 데이터 출력
					 */
					retVal = printWebData();

			}
			return retVal;
		}

		@Override
		protected void onPostExecute(Integer result){
			// Success: disconnect, stop the handler thread, dismiss the spinner and finish.
			if(result == 0){ 
				try {
					if (wifiPort.isConnected()) 
						wifiPort.disconnect(); 
					
					if (wfThread != null && wfThread.isAlive()) {
						wfThread.interrupt();
						wfThread = null; // Dispose thread
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(this.dialog.isShowing())
					this.dialog.dismiss();
				finish();
			}
			else{
				if(this.dialog.isShowing())
					this.dialog.dismiss();
				alertDialog.setTitle("Error").setMessage("Failed to connect or printing.")
					 .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								try {
									if (wifiPort.isConnected())
										wifiPort.disconnect();
									if (wfThread != null && wfThread.isAlive()) {
										wfThread.interrupt();
										wfThread = null; // Dispose thread
									}
								} catch (IOException e) {
									e.printStackTrace();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								finish();
							}
						})
					.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								try {
									// RETRY starts a new task with the saved address.
									wifiConn(str_configAddress);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).show();
			}
			super.onPostExecute(result);
		}
	}
	
	
	//USB 인터페이스 연결
	private void usbConn() throws IOException{
		new connUSB().execute();
	}
	/**
	 * USB needs no address: it opens the device through the USBPort built in Init_Setting.
	 */
	class connUSB extends AsyncTask<String, Void, Integer> {
		private final ProgressDialog dialog = new ProgressDialog(WebIntentActivity.this);
		private final AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebIntentActivity.this);
		
		@Override
		protected void onPreExecute() {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Printing...");
			dialog.setCancelable(false);
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer retVal = 0;					
			int cnt = 0;
			int usbDev = 0;
			
			// The device code passed to connect_device depends on whether the saved interface is
			// USB_MOBILE.
			if(nCurrentInterface == USB_MOBILE){	//mobile printer일 경우 				
				usbDev = 2;	//일반 프린터면 0, mobile 프린터면 2
			}
			
			// Makes up to 10 connect attempts and stops at the first non-null connection; an open
			// connection left from a retry is reused without connecting again.
			while(cnt < 10){
				if(connection != null) break;			
				connection = port.connect_device(usbDev);
				cnt++;
			}
			
			if(connection != null){
				/**
				 * 1. ESCPOSPrinter 인스턴스 생성
				 */
				escpPrinter = new ESCPOSPrinter(connection);
				retVal = printWebData();
			}
			else{
				// -1 opens the error dialog in onPostExecute.
				retVal = -1;
			}
			
			return retVal;
		}

		@Override
		protected void onPostExecute(Integer result){
			if(result == 0){ 
				try {
					// Closing and clearing the field makes the next task open a new connection
					// instead of reusing this one.
					if(connection != null){
						connection.close();
						connection = null;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(this.dialog.isShowing())
					this.dialog.dismiss();
				//프린팅 완료 후에는 종료
				finish();
			}
			else{
				if(this.dialog.isShowing())
					this.dialog.dismiss();
				alertDialog.setTitle("Error").setMessage("Failed to connect or printing.")
					 .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								try {
									if(connection != null){
										connection.close();
										connection = null;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								finish();
							}
						})
					.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								try {
									// RETRY keeps any open connection, which the new task's loop
									// then reuses.
									usbConn();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).show();
			}
			super.onPostExecute(result);
		}
	}
}
