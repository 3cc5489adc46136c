/*
 * Extends the AndroidX FileProvider without adding any members.
 */
package com.evvitia.telepace.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
