package com.belsaro.mdc.android.gui.frmmodel;

import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelResultCallback;
import com.belsaro.mdc.android.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*package*/ class FrmModelController {

	
	// Logger
	private static final String TAG = "FRM_MODEL_SUPPORT";

	// Activity corrente
	private FrmModel mFrmModel ;
	
	// ---------------- DESCRITTORI FORM ---------------------
	// Descrittori form aperte
	private final static HashMap<String,FrmModelDescriptor>  fFrmDescriptorList = new HashMap<String,FrmModelDescriptor>();
	
	// Permette di conservare un riferimento all'ultima form visualizzata
	private static FrmModel fLastShownForm = null ;
	
	
	// Costante che indica la main form 
	private static String fMainFormId = "" ;
	
	// Lista di callback usate per ritornare il risultato 
	private static HashMap<String,FrmModelResultCallback> fFormIdResultCallbackList ;

	// Lista di callback usate per ritornare il risultato dei permessi
	private HashMap<Integer, FrmModelRequestPermissionCallback> mPermissionCallbackList;
	
	// ---------------- METODI ---------------------

	/*package*/ FrmModelController(FrmModel caller) {
		// Alloco la lista di callback solo la prima volta
		if (fFormIdResultCallbackList == null) {
			// The result-callback map is static and shared by every controller, so it is created
			// once and later instances reuse the entries of earlier ones.
			fFormIdResultCallbackList = new HashMap<String,FrmModelResultCallback>();
		}
		mFrmModel = caller ;
		// Permission callbacks belong to this controller only and are lost when it is replaced.
		mPermissionCallbackList = new HashMap<>();
	}
	
	
	// ---------------------------- MAIN FORM ------------------------------

	/*package*/ void setMainFormId(String mainFormId) {
		fMainFormId = mainFormId ;
	}

	/*package*/ String getMainFormId() {
		return fMainFormId ;
	}



	// ------------------------------ CALL BACK RESULT ---------------------------------


	/*package*/ void addResultCallback (int requestCode, FrmModelResultCallback callback) {
		// Request codes get a prefix so they cannot clash with form ids, which are class simple
		// names, in the same map.
		String key = "ACTIVITY_REQUEST_CODE:" + requestCode ;
		fFormIdResultCallbackList.put(key, callback);
	}

	/*package*/ void addResultCallback (String formId, FrmModelResultCallback callback) {
		fFormIdResultCallbackList.put(formId, callback);
	}

	/*package*/ FrmModelResultCallback getResultCallback(int requestCode) {
		String key = "ACTIVITY_REQUEST_CODE:" + requestCode ;
		return fFormIdResultCallbackList.get(key);
	}

	/*package*/ FrmModelResultCallback getResultCallback(String formId) {
		return fFormIdResultCallbackList.get(formId);
	}
	
	/*package*/ void removeResultCallback (int requestCode) {
		String key = "ACTIVITY_REQUEST_CODE:" + requestCode ;
		fFormIdResultCallbackList.remove(key);
	}
	
	/*package*/ void removeResultCallback (String formId) {
		fFormIdResultCallbackList.remove(formId);
	}


    /*package*/ void addPermissionCallback (int requestCode, FrmModelRequestPermissionCallback callback) {
        mPermissionCallbackList.put(requestCode, callback);
    }

    /*package*/ FrmModelRequestPermissionCallback getPermissionCallback (int requestCode) {
        return mPermissionCallbackList.get(requestCode);
    }

    /*package*/ void removePermissionCallback (int requestCode) {
        mPermissionCallbackList.remove(requestCode);
    }



	// ------------------------------ SHOW SYNC MANAGER ---------------------------------

	
	/*package*/ void setLastShownForm(FrmModel frm) {
		fLastShownForm = frm ;
	}


	/*package*/ static FrmModel getLastShownForm() {
		return fLastShownForm ;
	}


	// ---------------------------- DESCRIPTOR MANAGER ------------------------------

	/*package*/ String getFormId(Object obj) {
		// The form id is the simple class name, so two instances of the same class share one id
		// and one descriptor.
		return obj != null ? getFormId(obj.getClass()) : null ;
	}
	/*package*/ String getFormId(Class obj) {
		return obj != null ? obj.getSimpleName() : null ;
	}
	
	/*
	 * Quando una form mi da l'oncreate controllo se c'è un descrittore che ha 
	 * il mio id passato da qualcuno, in caso lo aggiorno
	 */
	/*package*/ void frmDescriptorOnCreate() {
		
		// Lookup goes by descriptor equality, so this only finds an entry whose descriptor matches
		// this form's id, and then binds the live instance to it.
		FrmModelDescriptor formDescriptorFromCaller = new FrmModelDescriptor(getFormId(mFrmModel)) ;
		
		if (fFrmDescriptorList.containsValue(formDescriptorFromCaller)) {
			Iterator<Map.Entry<String, FrmModelDescriptor>> it = fFrmDescriptorList.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, FrmModelDescriptor> pairs = it.next();
				if (formDescriptorFromCaller.equals(pairs.getValue())) {
					// Aggiorno l'istanza con la form corrente
					pairs.getValue().setFrm(mFrmModel);
					return ;
				}
			}
		}
		
	}
	
	
	/*package*/ void frmDescriptorOnFinish() {
		
		String finishedFromId = getFormId(mFrmModel) ;
		
		Logger.d(TAG, "FrmModel.finish " + finishedFromId + " ( main form is : " + fMainFormId + ")" );
		
		// Inizio con il rimuovere il descrittore che fa riferimento
		// a questa form: se ne trovo uno allora qualcuno mi ha aperto
		
		FrmModelDescriptor formDescriptorFromCaller = new FrmModelDescriptor(finishedFromId) ;
				
		// Confronto il descrittore
		if (fFrmDescriptorList.containsValue(formDescriptorFromCaller)) {
			Iterator<Map.Entry<String, FrmModelDescriptor>> it = fFrmDescriptorList.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, FrmModelDescriptor> pairs = it.next();
				if (formDescriptorFromCaller.equals(pairs.getValue())) {
					// Rimuovo il descrittore dalla lista
					fFrmDescriptorList.remove(pairs.getKey());
					break;
				}
			}
		}
		
		// Se il descrittore della form corrente riporta un 
		// riferimento ad una form figlia (aperta da me)
		// allora devo chiudere la form figlia
		if (fFrmDescriptorList.containsKey(finishedFromId)) {
			FrmModelDescriptor descriptor = fFrmDescriptorList.get(finishedFromId);
			
			if (descriptor.getFrm() != null) {
				// Rilascio il descriptor
				fFrmDescriptorList.remove(finishedFromId);
				
				Logger.d(TAG, "FrmModel.finish Closing child (" + descriptor.getIdentifier() + ")") ;
				
				// The descriptor is removed before finish() so the child's own finish handling
				// does not find it again.
				descriptor.getFrm().finish();
			}
		}
		
	}	
	
	
	/*package*/ void frmDescriptorShow(Class openFormClass) {
		// Keyed by the opener's id, so one form tracks at most one child: opening another replaces
		// the previous entry.
		fFrmDescriptorList.put(getFormId(mFrmModel), new FrmModelDescriptor(getFormId(openFormClass)));
	}	
	

}
