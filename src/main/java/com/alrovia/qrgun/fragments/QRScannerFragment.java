/*
 * Scans QR codes with the back camera and checks each one against the people stored for the active
 * event, which is chosen by the "event" preference. onCreateView picks the scanner layout or a
 * placeholder, depending on whether an event is active and, from Android M on, whether camera
 * permission is granted. onStart then builds and starts the reader. A detected code stops the
 * reader, sets enProceso and goes to procesarQR, which shows either a not-found alert or a preview
 * dialog; closing either one clears enProceso and restarts scanning. onPause releases the reader
 * and onResume builds it again.
 */
package com.alrovia.qrgun.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.QRGunUtils;
import com.alrovia.qrgun.R;
import com.alrovia.qrgun.dialogs.DialogPreviewQR;
import com.alrovia.qrgun.interfaces.OnDialogDismissedListener;
import com.alrovia.qrgun.models.DBField;
import com.alrovia.qrgun.models.DBPerson;

import github.nisrulz.qreader.QRDataListener;
import github.nisrulz.qreader.QREader;

import java.util.List;

/**
 * Registers itself as the preview dialog's dismiss listener, so onDismissedDialog resumes scanning
 * after a person is shown.
 */
public class QRScannerFragment extends Fragment implements OnDialogDismissedListener
{
	/**
	 * Inflated in onCreateView and set as the activity's whole content in onStart.
	 */
	View view;
    private SurfaceView mySurfaceView;
    /**
     * enProceso blocks further detections while one code is being handled. flashMode mirrors
     * whether torch mode was last set. sinPermisos records a denied camera permission so that
     * onStart shows a notice instead of scanning.
     */
    private boolean enProceso, flashMode, sinPermisos;
    private TextView text;
    private QREader qrReader;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
	int permissionCheckCamara;

	/**
	 * Read whenever scanning restarts after a dialog closes, to decide whether to switch the torch
	 * back on.
	 */
	public boolean tieneFlashActivado;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	Log.i("QRGun (QRScannerFragment)", "onCreateView");
    	flashMode = false;
    	sinPermisos = false;
    	super.onCreateView(inflater, container, savedInstanceState);
    	getActivity().supportInvalidateOptionsMenu();
    	// An empty "event" preference means no event is active, so only the placeholder is shown.
    	// The lifecycle methods below test the same condition and return early in that case.
    	if (QRGun.preferences.getString("event", "").length() == 0) //No hay ningún evento activo
    	{
    		//El procedimiento es que si no hay evento, se ataja inmediatamente la creación del qr
    		view = inflater.inflate(R.layout.fragment_placeholder, container, false);
    	}
    	else //Si hay evento activo, podemos crearlo
    	{
			// Below Android M the camera permission is granted at install time, so the scanner
			// layout is used without a runtime check.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
	        {
				view = inflater.inflate(R.layout.fragment_qr, container, false);
				//Obtenemos los elementos de la interfaz que necesitamos manejar
				mySurfaceView = (SurfaceView) view.findViewById(R.id.camera_view);
				text = (TextView) view.findViewById(R.id.code_info);
		    }
	        else
	        {
		    	//Antes de crear instancia de QR, comprobamos permisos para usar la cámara
		    	permissionCheckCamara = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
		 		// With permission denied only the placeholder is inflated and mySurfaceView stays
		 		// null, which also keeps onResume from building a reader.
		 		if (permissionCheckCamara == PackageManager.PERMISSION_DENIED)
		 		{
		 			sinPermisos = true;
		 			view = inflater.inflate(R.layout.fragment_placeholder, container, false);
		 		}
		 		else
		 		{
					view = inflater.inflate(R.layout.fragment_qr, container, false);
					//Obtenemos los elementos de la interfaz que necesitamos manejar
					mySurfaceView = (SurfaceView) view.findViewById(R.id.camera_view);
					text = (TextView) view.findViewById(R.id.code_info);
			    }
	        }
    	}
    	
    	return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	Log.i("QRGun (QRScannerFragment)", "onActivityCreated");
    	super.onActivityCreated(savedInstanceState);    
    	if (QRGun.preferences.getString("event", "").length() == 0) return;
    }
    
    /**
     * Builds a back-camera reader with autofocus, sized to the surface view's current width and
     * height, and starts it on that surface. Each detected value is passed on to procesarQR.
     */
    public void activarQRReader(){
        qrReader = new QREader.Builder(getActivity(), mySurfaceView, new QRDataListener() {
            @Override
            public void onDetected(final String data) {
                Log.d("QREader", "Value : " + data);
                // Posting through the text view runs the handling on the UI thread, where
                // enProceso, the reader and the dialogs are touched. The enProceso check drops any
                // codes that arrive after the first one until processing ends.
                text.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!enProceso) {
                            enProceso = true;
                            qrReader.stop();
                            // Cleared so that a later toggleFlash call sets torch mode again
                            // instead of switching the torch off.
                            flashMode = false;
                            procesarQR(data);
                        }
                    }
                });
            }
        }).facing(QREader.BACK_CAM)
                .enableAutofocus(true)
                .height(mySurfaceView.getHeight())
                .width(mySurfaceView.getWidth())
                .build();
        if (qrReader != null) {
            qrReader.initAndStart(mySurfaceView);
        }
    }
    
    @Override
    public void onStart() 
	{
    	Log.i("QRGun (QRScannerFragment)", "onStart");
    	super.onStart();
    	
    	if (QRGun.preferences.getString("event", "").length() != 0 && !sinPermisos)
    	{
			// Replaces the activity's whole content with this fragment's view before the reader is
			// started.
			getActivity().setContentView(view);
			//Mantener la pantalla encendida mientras este fragmento está visible
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			activarQRReader();
		}
		// sinPermisos is only set on Android M and above, when the permission check fails.
		if (sinPermisos)
			mostrarMsg(getString(R.string.msgSinPermisosQr));
	}
	
	/**
	 * Shows a notice that cannot be cancelled; its single button only dismisses it.
	 */
	private void mostrarMsg(String msg)
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle("Aviso");
		alertDialog.setMessage(msg);
		alertDialog.setButton("Aceptar", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
    
    @Override
    public void onResume() 
    {
    	Log.i("QRGun (QRScannerFragment)", "onResume");
    	super.onResume();
    	if (QRGun.preferences.getString("event", "").length() == 0) return;
    	// onPause released the reader; resuming without a new onStart builds it again.
    	if (qrReader == null && mySurfaceView != null) activarQRReader();
    }
    
    @Override
    public void onPause() 
    {
    	Log.i("QRGun (QRScannerFragment)", "onPause");
    	super.onPause();
    	if (QRGun.preferences.getString("event", "").length() == 0) return;
    	// qrReader is null if the reader was never started, for example when permission was denied.
    	if (qrReader != null)
    	{
    		Log.i("Alrovia", "Antes de hacer Cleanup");
    		// Releasing and then nulling the reader is what lets onResume see that it must build a
    		// new one.
    		qrReader.releaseAndCleanup();
    		qrReader = null;
    		Log.i("Alrovia", "Despu\u00c3\u00a9s de hacer Cleanup");
    	}
    }
    
    @Override
	public void onStop() 
    {
    	Log.i("QRGun (QRScannerFragment)", "onStop");
    	super.onStop();
    	if (QRGun.preferences.getString("event", "").length() == 0) return;
    	if (qrReader != null) qrReader.stop();
    }

    @Override
	public void onDismissedDialog() 
	{
		// Called when the preview dialog closes. It accepts new detections again, restarts the
		// reader and restores the torch if it was on.
		enProceso = false;
		if (qrReader != null)
		{
			qrReader.start();
	        if (tieneFlashActivado)
	        	toggleFlash();
		}
    }
    
    /**
     * Looks up the scanned code under the active event's name, opening the database only around
     * the query. A returned person whose qr is null means there is no match.
     */
    public void procesarQR(String qr)
    {
    	QRGun.db.open();
        String evento = getEventoActivo();
        DBPerson person = QRGun.db.getPersonByQrEvent(qr, evento);
        QRGun.db.close();
        if (person.qr == null) //qr no encontrado
        {
        	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.atencion));
            alert.setMessage(getString(R.string.msg_qrNoEncontrado));
            alert.setCancelable(false);
            alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
			{
        		public void onClick(DialogInterface dialog, int which) 
        		{
        			dialog.dismiss();

					// Same restart sequence as onDismissedDialog, here for the not-found path;
					// enProceso is cleared last.
					qrReader.start();
					if (tieneFlashActivado)
						toggleFlash();
					enProceso = false;
        		}
	        });
     
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
        else //qr encontrado
        {
        	// ***Mostrar dialog con la info de la persona
    		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    		DialogPreviewQR preview = new DialogPreviewQR();
            preview.setEvent(QRGun.psManager.getEvent(QRGun.preferences.getString("event", "")));
    		preview.setPerson(person);
            preview.setQr(qr);
            // Passing this fragment makes onDismissedDialog run when the preview closes.
            preview.setOnDialogDismissedListener(this);
    		preview.show(fragmentManager, "dialogPreviewQR");
        }
    }
    
    /**
     * Resolves the stored "event" preference through psManager and returns that event's name,
     * which procesarQR uses as the lookup key.
     */
    public String getEventoActivo()
    {
    	return QRGun.psManager.getEvent(QRGun.preferences.getString("event", "")).eventName;
    }
    
    /**
     * Returns the description of the first field in the database, or an empty string when there
     * are no fields.
     */
    public String getFirstField()
    {
    	QRGun.db.open();
    	List<DBField> fields = QRGun.db.getFields();
    	QRGun.db.close();
    	
    	String firstField = "";
    	if (fields.size() > 0) firstField = fields.get(0).description;
    	
    	return firstField;
    }
    
    /**
     * Needs a started qrReader. Switches between torch and off based on flashMode; for example,
     * flashMode false sets FLASH_MODE_TORCH and flashMode then becomes true. flashMode flips only
     * after setParameters succeeds, so a failed call leaves it unchanged.
     */
    public void toggleFlash()
    {
    	boolean hasFlash = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    	if (hasFlash)
    	{
    		Camera camera = qrReader.getCamera();
	        if (camera != null) 
	        {
	        	try 
		        {
	        		Camera.Parameters params = camera.getParameters();
		            params.setFlashMode(!flashMode ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		            camera.setParameters(params);
		            flashMode = !flashMode; //Significa que flash ahora está encendido, cuando pase a encendido se cambia a apagado y viceversa
		        }
				catch (Exception e)
				{
					e.printStackTrace();
				}
	        }
    	}
    	else
    	{
    		QRGunUtils.showSimpleAlert(getActivity(), "Atenci\u00c3\u00b3n", "El dispositivo no dispone de flash");
    	}
    }
    
    private class SwitchOnFlashLongClickListener implements View.OnLongClickListener 
	{
		@Override
		public boolean onLongClick(View v)
		{
			return true;
		}
	}
}
