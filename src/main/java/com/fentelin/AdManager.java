package com.fentelin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.billing.BillingHelper;
import app.billing.BillingCallback;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands out one AdHolder per Context and keeps them in a cache guarded by lock. adsRemoved is
 * static, so every holder shares one answer.
 */
public class AdManager {

	public static AdManager instance = null;
	public final Object lock = new Object();//synchronization lock
	public final AdHolderCache<Context, AdHolder> cache = new AdHolderCache<>(64);
	public AdListener listener = null;
	public static volatile boolean adsRemoved = false;//default to false because we don't know the current state yet

	public static final class AdHolderCache<U, V> extends HashMap<U, V> {
		public final int capacity;

		public AdHolderCache(int capacity) {
			super(capacity);
			this.capacity = capacity;
		}

		@Override
		public V put(U key, V value) {
			while(size() >= capacity) {
				remove(keySet().iterator().next());
			}
			return super.put(key, value);
		}
	}

	public AdManager(AdListener listener) {
		this.listener = listener;
	}

	//associates the context with a holder
	public static AdHolder getHolder(Context context, AdListener listener) {
		// Every holder is built with the listener from the call that created the singleton; the
		// listener argument of later calls is ignored.
		AdHolder result;
		if (instance == null) instance = new AdManager(listener);
		final AdManager manager = instance;
		synchronized (manager.lock) {
			// Stale holders are dropped before the lookup so a finished activity is never handed
			// back its old holder.
			manager.releaseStaleHolders();//remove any references to old activities
			if (manager.cache.containsKey(context)) {//reuse the existing holder for this context
				result = manager.cache.get(context);
			} else {//create a new holder for this context
				result = new AdHolder(context, manager.listener);
				manager.cache.put(context, result);
			}
		}
		return result;
	}

	//internal method to release the holders of old activities
	public final void releaseStaleHolders() {
		//find all contexts that are old activities so we don't keep their holders around
		ArrayList<Context> toRemove = new ArrayList<>();
		// An activity counts as stale once it is destroyed. Keys are only
		// collected in this loop because destroy removes its own cache entry, and removing during
		// the keySet loop would throw ConcurrentModificationException.
		for (Context c : cache.keySet()) {
			if (c instanceof Activity && ((Activity) c).isDestroyed())
				toRemove.add(c);
		}
		//now go through them and release them
		for (Context c : toRemove) {
			AdHolder holder = cache.get(c);
			holder.destroy();
		}
	}

	/**
	 * Ties one ad view and one billing connection to a context. Its tasks check context or adView
	 * first, so any that run after destroy do nothing.
	 */
	public static class AdHolder {
		public Context context = null;
		public AdView adView = null;
		public com.android.billingclient.api.BillingClient billingClient;
		public AdRequest adRequest = null;
		/**
		 * Posted to mainHandler, so it runs on the main thread; it only hides the view and never
		 * requests an ad.
		 */
		public final AsyncExecutor.PrioritizedTask hideAdRunnable = new AsyncExecutor.PrioritizedTask() {
			@Override public void run() {
				if(context != null && adView != null) {
					adView.setVisibility(View.INVISIBLE);
					adView.setAdListener(adListener);
				}
			}
		};
		public AdListener callback = null;
		public final AdListener adListener = new AdListener() {
			// Reads adsRemoved when it fires, so a purchase confirmed after the request still
			// keeps the view hidden.
			@Override public void onAdLoaded() {
				if(adView == null) return;
				if(!adsRemoved) {//only show the ad view if ads are not removed
					if (callback != null) {
						Log.v("ADMOB", "onAdLoaded");
					}
					adView.setVisibility(View.VISIBLE);
				} else {
					adView.setVisibility(View.INVISIBLE);
				}
			}
		};
		/**
		 * Also makes the parent visible, since a hidden parent would keep the ad out of sight.
		 */
		public final AsyncExecutor.PrioritizedTask showAdRunnable = new AsyncExecutor.PrioritizedTask() {
			@Override public void run() {
				if(adView == null || context == null) return;
				adView.setVisibility(View.VISIBLE);
				adView.setAdListener(adListener);
				adView.loadAd(adRequest);
				if(adView.getParent() != null && adView.getParent() instanceof View) {
					View parent = ((View) adView.getParent());
					if(parent.getVisibility() != View.VISIBLE)
						parent.setVisibility(View.VISIBLE);
				}
			}
		};

		public AdHolder(Context c, AdListener l) {
			context = c;
			callback = l;
		}

		public final void attachAdView(AdView adView) {
			this.adView = adView;
			if (adView != null) {
				// A null view is accepted; a view created from another context fails at once.
				if(adView.getContext() != context) throw new AssertionError("onCreate contexts do not match");
			}
			// Create an ad request.
			Bundle extras = new Bundle();
			extras.putString("color_bg", "efebef");
			extras.putString("color_text", "4a4d4a");
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			adRequest = adRequestBuilder.build();
			if(!adsRemoved) {
				// Both branches start hidden. The view only becomes visible once a purchase result
				// posts showAdRunnable, or billing setup fails while the network is up.
				AsyncExecutor.mainHandler.post(hideAdRunnable);//hide until we determine if ads were removed or not
				//also check with billing API for purchases
				billingClient = BillingHelper.connect(context, purchaseListener);
			} else {
				AsyncExecutor.mainHandler.post(hideAdRunnable);
			}
		}

		public int retryCount = 0;
		/**
		 * Posted through the scheduler, so it runs on a worker thread after the delay, not on the
		 * main thread.
		 */
		public final AsyncExecutor.PrioritizedTask reconnectRunnable = new AsyncExecutor.PrioritizedTask() {
			@Override
			public void run() {
				retryCount++;//assume that we are going to connect, increment this counter just in case it doesn't work (to limit infinite reties)
				if(context == null) return;
				if(billingClient != null) {
					billingClient.endConnection();
					billingClient = null;
				}
				purchaseInProgress = true;
				billingClient = BillingHelper.connect(context, purchaseListener);
			}
		};

		public boolean purchaseInProgress = false;
		//asynchronously checks the purchase status again after a 5 second delay
		public final AsyncExecutor.PrioritizedTask purchaseRetryRunnable = new AsyncExecutor.PrioritizedTask() {
			@Override
			public void run() {
				retryCount++;//assume that we are going to connect, increment this counter just in case it doesn't work (to limit infinite reties)
				if(context == null)
					return;
				if(billingClient != null) {
					billingClient.endConnection();
					billingClient = null;
				}
				// 34560 tries at one every 5 seconds is 172800 seconds, the 48 hours named here.
				if (retryCount < 34560) {//no more than 48hours worth of checking
					queryPurchase();
				}
			}
		};

		public final void pause() {
			if(adView != null) {
				//pause the underlying ad
				adView.pause();
				// The context check runs after pausing, so the ad is paused even when it throws.
				if(adView.getContext() != context) throw new AssertionError("onPause contexts do not match");
			} else {
				// A holder without an ad view has nothing to pause and is torn down instead.
				destroy();
			}
		}

		public final void resume() {
			if(adView != null) {//resume this ad view
				adView.resume();
				if (!adsRemoved) //recheck for purchases to make sure the state is correct
					queryPurchase();
				if(adView.getContext() != context) throw new AssertionError("onResume contexts do not match");
			} else {//we have no ad view connected
				destroy();
			}
		}

		public final void destroy() {
			Context c = context;//save off the context as we are going to destroy it now
			//release billing client resources
			BillingHelper.disconnect(billingClient);
			// Clearing context before the ad is released makes queued runnables and pending
			// billing callbacks return early.
			billingClient = null;
			//unlink anything that might hold a context
			context = null;
			//release ad resources
			if(adView != null) {
				final AdView localParent = adView;
				adView = null;
				// Any exception from the ad objects is swallowed so destroy always reaches the
				// cache removal.
				try {
					localParent.destroy();
				} catch(Exception ignored) {}
			}
			//remove ourselves from the cache
			if(c != null) {
				// Uses the saved context because the field is already null; a second destroy skips
				// this.
				AdManager.instance.cache.remove(c);
			}
		}

		public final BillingCallback purchaseListener = new BillingCallback() {
			@Override
			public void onSetupFinished(BillingResult billingResult) {
				//clear the status that the ads are removed, unless we find out otherwise further down
				adsRemoved = false;
				// Stops here once the holder is destroyed or its client was released.
				if (context == null || billingClient == null) return;
				//check to see if the billing check was ok
				if (BillingHelper.isResultOk(context, billingResult, true)) {
					retryCount = 0;//we will be back at full retry starts
					//after receiving this, query the latest purchase state
					queryPurchase();
				} else {
					boolean isConnected;
					Context androidContext = context;
					synchronized(RadarMapActivity.class){
						ConnectivityManager cm = (ConnectivityManager) androidContext.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo ni = cm.getActiveNetworkInfo();
						isConnected = (ni != null && ni.getState() == NetworkInfo.State.CONNECTED);
					}
					if(!isConnected) {//no network connection, so try again later
						if(retryCount < 34560) {//no more than 48hours worth of reconnecting
							//retry asynchronously after a delay
							reconnectRunnable.priority = 0;
							// Each retry runs 5 seconds later on a worker thread; a failed setup
							// lands back here and schedules the next one.
							AsyncExecutor.scheduler.postDelayed(reconnectRunnable, 5 * 1000);
						} else retryCount = 0;//don't let it roll over, let's start the count back over
					} else {//connected, but the billing check failed, so show the ads
						retryCount = 0;
						adsRemoved = false;
						AsyncExecutor.mainHandler.post(showAdRunnable);
					}
				}
			}

			@Override
			public void onBillingDisconnected() {
			}
		};

		//simple method to query the last purchase state to see if it is active (can be called more than once)
		public final void queryPurchase() {
			// Returns early without a connected client or while another query is still pending.
			if(billingClient == null || !billingClient.isReady() || purchaseInProgress) return;
			purchaseInProgress = true;//to make sure we don't call this multiple times concurrently
			BillingHelper.queryPurchaseState(context, billingClient, "remove_adverts", new BillingCallback() {
				@Override
				public void onPurchaseState(String product, int state) {
					purchaseInProgress = false;//release the purchase lock
					if(context == null || billingClient == null) return;
					// State 0 means the product is owned and 1 that it is not; both close the
					// billing connection. Any other value leaves the view as it is and polls again
					// in 5 seconds.
					if (state == 0) {
						retryCount = 0;//we will be back at full retry starts
						adsRemoved = true;
						// commit writes the flag synchronously, before the hide task is posted.
						PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ads_purchased", true).commit();
						AsyncExecutor.mainHandler.post(hideAdRunnable);
						BillingHelper.disconnect(billingClient);
					} else if(state == 1) {
						retryCount = 0;//we will be back at full retry starts
						adsRemoved = false;
						PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ads_purchased", false).commit();
						AsyncExecutor.mainHandler.post(showAdRunnable);
						BillingHelper.disconnect(billingClient);
					} else {//try again in 5 seconds, recurring unless retryCount is too big
						adsRemoved = false;
						PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ads_purchased", false).commit();
						purchaseRetryRunnable.priority = 0;
						AsyncExecutor.scheduler.postDelayed(purchaseRetryRunnable, 5 * 1000);
					}
				}
			});
		}
	}
}
