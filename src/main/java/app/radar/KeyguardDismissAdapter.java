package app.radar;

import android.app.KeyguardManager;

/**
 * Empty subclass of {@link KeyguardManager.KeyguardDismissCallback}.
 */
public class KeyguardDismissAdapter extends KeyguardManager.KeyguardDismissCallback {
}
