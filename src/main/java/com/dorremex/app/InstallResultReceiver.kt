/*
 * Handles PackageInstaller status broadcasts: it opens the system confirmation screen when user
 * action is pending, ignores success and user abort, and for any other status logs the code and
 * message and shows a failure toast.
 */
package com.dorremex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast

/**
 * Результат PackageInstaller. При успехе ничего не трогаем.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra reads as STATUS_FAILURE, so it falls into the failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // A receiver's context is not an activity, so NEW_TASK is required to start
                    // the confirmation activity from here.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirm)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> { /* updated */ }
            PackageInstaller.STATUS_FAILURE_ABORTED -> { /* dismissed */ }
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w("TvLiveUpdate", "install failed: $status $message")
                Toast.makeText(context, context.getString(R.string.update_failed), Toast.LENGTH_LONG).show()
            }
        }
    }
}
