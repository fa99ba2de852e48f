/*
 * Extends the support FileProvider without changes, under a class name of its own.
 */
package com.alex.app;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
