/*
 * The launch screen, which runs a chain of downloads before it opens MainActivity. onCreate
 * prepares the window, clears old folders and the cache, then starts the menu download. A
 * successful menu starts login and the services, and a successful login leads to the newsstand and
 * then the archive downloads. After the archive, subscribers go straight on, and others first get
 * an interstitial ad. Any failure shows a retry or cancel dialog: retry restarts the chain from
 * the menu, and cancel opens MainActivity offline, with the static startOffline flag carrying that
 * state into the "ONLINE" extra.
 */
package it.taldalor.ilmessaggerofeed;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.taldalor.audiweb.AudiwebHandler;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.firebase.messaging.FirebaseMessaging;

import it.taldalor.BGActivity;
import it.taldalor.Config;
import it.taldalor.RemoveOldFolders;
import it.taldalor.downloader.CacheDownloader;
import it.taldalor.downloader.DownloadJSON;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.hydra.events.HydraEvents;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.Response;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.TestUtils;
import it.taldalor.utility.Utilities;

public class Splashscreen extends BGActivity {
	private static final String TAG = "Splashscreen";

    /**
     * Written by gotoMainActivity just before openMainActivity reads it; being static, the value
     * outlives this activity instance.
     */
    public static boolean startOffline = false;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED; whether the permission is granted or denied,
     * MainActivity opens.
     */
    private ActivityResultLauncher<String> pushPermissionResult = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
        new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                if (result) {
                    DSLog.i(TAG, "onActivityResult: PUSH NOTIFICATIONS PERMISSION GRANTED");
                } else {
                    DSLog.i(TAG, "onActivityResult: PUSH NOTIFICATIONS PERMISSION DENIED");
                }
                openMainActivity();
            }
        }
    );

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.currentSwitch = -1;

        Uri data = getIntent().getData();
        if(data!=null && data.toString().equals(getApplicationContext().getPackageName()+ "://env/Stage")) {
            TestUtils.isPreview=true;
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Lets the layout extend behind the system bars while its insets stay stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Portrait is locked only on screens that Utilities classes as normal; other sizes may
        // still rotate.
        if(Utilities.isNormalScreen(this)) {
            Utilities.lockOrientationPortrait(this);
        }
        setContentView(R.layout.activity_splashscreen);

		DSLog.d(TAG, "Caricata configurazione di " + (TestUtils.isTest() ? "TEST" : "PROD"));

        // Old folders and the cache are cleared before any download starts, so the chain below
        // begins with no cached responses.
        RemoveOldFolders.start(this);

        CacheDownloader.clearCache(this);

        startMenuDownload();
        AudiwebHandler.getInstance().staticLoadMetaData("Apertura_app", getResources().getString(R.string.app_name));
	}

	private void retreivePushToken() {
        // Once the token task completes, its result is sent with the push registration parameters
        // to the registration URL through DownloadJSON.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((task) -> {
			if(task.isComplete()){
				String token = task.getResult();
                DSLog.d("NEW_TOKEN", token);
                new DownloadJSON(Splashscreen.this, Config.getUrlApnsRegister(Splashscreen.this),
                        Config.getParamsPushRegister(Splashscreen.this, token), new Response()).start();
            }
		});
	}

    private final IParser menuIParser = new IParser() {

        // Stores the menu in the application before login and services start; the two then run
        // side by side, and only the login branch goes on to navigation.
        @Override
        public void parseCompleted(Object object) {
            FeedMenu menu = (FeedMenu)object;
            DSApplication.getInstance().setHydraMenu(menu);
            stopMenuDownload();
            startLoginDownload();
            startServiceDownload();
        }

        @Override
        public void parseError(boolean connectionError) {
            // The download is stopped first, and the dialog is shown only if the activity is still
            // alive.
            stopMenuDownload();
            if(!isFinishing())
                connectionError();
        }
    };

    private void startMenuDownload() {
	    DSApplication.getInstance().startMenuDownload(this, menuIParser);
    }

    private final IParser loginIParser = new IParser() {

        @Override
        public void parseCompleted(Object object) {
            // Login success is the only route from here to the newsstand download.
            downloadNewsstand();
        }

        @Override
        public void parseError(boolean connectionError) {
            // Unlike the menu parser, this does not check isFinishing; connectionError handles
            // that case itself.
            connectionError();
        }
    };

	private void startLoginDownload() {
        DSApplication.getInstance().startLogin(this, loginIParser);
    }

    private void startServiceDownload() {
        DSApplication.getInstance().startServices(this);
        // Runs once per successful menu download, so each retry of the chain also requests and
        // registers the token again.
        retreivePushToken();
    }

	private void stopMenuDownload() {
		DSApplication.getInstance().stopMenuDownload();
	}

    private void downloadNewsstand() {
        DSApplication.getInstance().downloadNewsstand(this, new HydraEvents() {
            @Override
            public void responseOK(Object responseObject) {
                downloadArchive();
            }

            @Override
            public void responseKO() {
                connectionError();
            }
        });
    }

    private void downloadArchive() {
        DSApplication.getInstance().downloadArchive(this, new HydraEvents() {
            @Override
            public void responseOK(Object responseObject) {
                // Subscribers skip the interstitial and open MainActivity online at once.
                if(DSApplication.getInstance().isAbbonato()) {
                    gotoMainActivity(true);
                } else {
                    loadInterstitial();
                }
            }

            @Override
            public void responseKO() {
                connectionError();
            }
        });
    }

	/**
	 * A dialog cannot be shown on a finishing activity, so in that case MainActivity opens offline
	 * straight away. Retry restarts from the menu download, which repeats login, services,
	 * newsstand and archive in turn.
	 */
	private void connectionError(){
		if(!isFinishing()){
			connectionError(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startMenuDownload();
				}
			}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gotoMainActivity(false);
				}
			});
		}else{
			gotoMainActivity(false);
		}
	}

	/**
	 * Not cancelable, so the user must press retry or cancel; the message text is supplied by the
	 * caller.
	 */
	public static void connectionError(Context ctx, String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener negativeOnClickListener){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx,R.style.CustomAlertDialogMetering);
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton(R.string.retry, onClickListener);
		alertDialog.setNegativeButton(R.string.annulla, negativeOnClickListener);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * BadTokenException is thrown when the window token is no longer valid, for example when the
	 * activity has gone; it is caught and printed, so no dialog appears and neither listener runs.
	 */
	public static void connectionError(Context ctx, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener negativeOnClickListener){
		try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx, R.style.CustomAlertDialogMetering);
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(R.string.new_connection_error);
            alertDialog.setPositiveButton(R.string.retry, onClickListener);
            alertDialog.setNegativeButton(R.string.new_annulla, negativeOnClickListener);
            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Passes a null negative listener, so the cancel button only dismisses the dialog.
	 */
	public static void connectionError(Context ctx, DialogInterface.OnClickListener onClickListener){
		connectionError(ctx, onClickListener, null);
	}
	
	public static void connectionSuccess(Context ctx, String msg, DialogInterface.OnClickListener onClickListener){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx,R.style.CustomAlertDialogMetering);
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton(R.string.ok, onClickListener);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

    public static void deleteIssue(Context ctx, DialogInterface.OnClickListener onClickListener){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx,R.style.CustomAlertDialogMetering);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(R.string.delete_issue);
        alertDialog.setPositiveButton(R.string.btn_si, onClickListener);
        alertDialog.setNegativeButton(R.string.btn_no, null);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

	/**
	 * The flag is set before any branch so openMainActivity reads the right value. On SDK levels
	 * above S_V2, the online path needs POST_NOTIFICATIONS at runtime; if it is not yet granted,
	 * the launcher's callback opens MainActivity instead. The offline path never asks.
	 */
	private void gotoMainActivity(boolean online){
        startOffline=!online;
        if(online) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    openMainActivity();
                } else {
                    pushPermissionResult.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            } else {
                openMainActivity();
            }
        } else {
            openMainActivity();
	    }
    }

    /**
     * The "ONLINE" extra is the inverse of startOffline, and finish removes the splash screen from
     * the back stack.
     */
    private void openMainActivity() {
        Intent mainActivity = new Intent(Splashscreen.this, MainActivity.class);
        mainActivity.putExtra("ONLINE", !startOffline);
        startActivity(mainActivity);
        finish();
    }

	/**
	 * Returns true without inflating any menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The ad unit comes from the "adv_interstitial_intro" service value. A loaded ad is shown
	 * immediately, and MainActivity opens online either when the ad is closed or when it fails to
	 * load.
	 */
	private void loadInterstitial(){
		final PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(this);
		interstitialAd.setAdUnitId(((DSApplication) getApplication()).getValueService("adv_interstitial_intro"));
		interstitialAd.setAdListener(new AdListener(){
			@Override
			public void onAdClosed() {
				gotoMainActivity(true);
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				gotoMainActivity(true);
				super.onAdFailedToLoad(errorCode);
			}
			@Override
			public void onAdLoaded() {
				interstitialAd.show();
				super.onAdLoaded();
			}
		});
		interstitialAd.loadAd(new PublisherAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Config.getADVBundle() ).build());
	}
}
