/*
 * Declares an empty subclass of AlertBase that adds no members.
 */
package com.fentelin.ws;

import model.AlertBase;

public class WSAlert extends AlertBase {
}
