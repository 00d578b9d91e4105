// Stand-in for the payment SDK's message keys: the ones the checkout screen shows.
package com.elnerio.android.lib;

public enum MessageKeys {
    error, missing_permission, missing_premission_instructions, missing_required_parameter, invalid_value
}
