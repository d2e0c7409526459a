/*
 * Abstract Service base with no members of its own; subclasses supply everything.
 */
package com.cyvonor.supplier.service;

import android.app.Service;

public abstract class IMChatServicek  extends Service {
}
