/*
 * Reports app and SDK identity for analytics by querying the Android PackageManager through the
 * wrapped Context. Each property is a getter, so every read does a fresh lookup with no caching.
 * When the package is not found, the version lookups fall back to an empty name or a zero code.
 */
package com.eltenix.analytics.internal.platform.repository.android

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION_CODES
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints

class AndroidApplication(private val context: Context) {

	val versionName: String
			get() = try {
				// A null versionName from the package info also becomes an empty string, the same
				// value as the fallback.
				packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
			} catch (e: PackageManager.NameNotFoundException) {
				DEFAULT_VERSION_NAME
			} catch (e: IllegalStateException) {
				DEFAULT_VERSION_NAME
			}

	@Suppress("DEPRECATION")
	val versionCode: Long
			get() = try {
				val info = packageManager.getPackageInfo(packageName, 0)
				// From API 28 the long code also holds the major version bits. Older releases
				// expose only the int code, which is widened here.
				if (Build.VERSION.SDK_INT >= VERSION_CODES.P) {
					info.longVersionCode
				} else {
					info.versionCode.toLong()
				}
			} catch (e: PackageManager.NameNotFoundException) {
				DEFAULT_VERSION_CODE
			}

	val platformEngine: String
			get() = "Unity"

	val sdkVersionName: String
			get() = SdkConstraints.sdkVersion

	val sdkVersionCode: Long
			get() = 1L

	private val packageManager: PackageManager
			get() = context.packageManager

	val packageName: String
			get() = context.packageName

	val installSource: String
			get() = if (Build.VERSION.SDK_INT >= VERSION_CODES.R) {
				packageManager.getInstallSourceInfo(packageName).initiatingPackageName.orEmpty()
			} else {
				@Suppress("DEPRECATION")
				packageManager.getInstallerPackageName(packageName).orEmpty()
			}

	companion object {
		private const val DEFAULT_VERSION_NAME = ""
		private const val DEFAULT_VERSION_CODE = 0L
		private const val DEFAULT_INSTALL_SOURCE = ""
	}
}
