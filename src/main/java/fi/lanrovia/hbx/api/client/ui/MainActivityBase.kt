/*
 * Drives a head activity's startup chain over a HAL service. A stored login (onStart) or a return
 * from login (onActivityResult) runs initData, which fetches the service root and refreshes EPG
 * caches. Each finished fetch arrives in onAsyncHALContentTaskDone and is routed by task id: root,
 * then optional provisioning, then menu, then device record. The first non-TV menu entry opens its
 * activity and closes this one. rootRepresentation and deviceLink carry links from the root
 * response to the later steps, so the root task must finish before the menu or device fetch can
 * run.
 */
package fi.lanrovia.hbx.api.client.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.forms.DeviceForm
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import fi.lanrovia.hbx.api.hal.ui.ProvisionDelegate
import fi.lanrovia.hbx.api.provider.HbxMenuItem

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

/**
 * Base class for the app's head activities.
 */
abstract class MainActivityBase:
	DataAccessActivity() {

	/**
	 * Injected lazily through Koin; supplies autoProvision for the root step and deviceSerial for
	 * the device check.
	 */
	private val provisionDelegate by inject<ProvisionDelegate>()

	// HAL REP and initial references
	private var rootRepresentation: ReadableRepresentation? = null

	/**
	 * Reassigned on every initData call, so only the latest root fetch is referenced.
	 */
	private var initTask: AsyncHALContentTask? = null
	/**
	 * Taken from the root response's device rel; if the root lacks that link it stays null and the
	 * device fetch is never started.
	 */
	var deviceLink: Link? = null

	/**
	 * Handled branches return super's result, except the null-body branch, which returns false
	 * without calling super.
	 */
	override fun onAsyncHALContentTaskDone(
			taskID: Int,
			result: ReadableRepresentationAdapter?,
			response: HalResponse<ReadableRepresentation>
	): Boolean {

		when {
			// Checked before the task id, so a missing body from any task, including the device
			// update, is handled here by the last status code.
			response.body == null -> {
				when(getLastResponseCodeForTask(taskID)) {
					// Sends the user to sign-in through a synthesized menu item whose icon URL is
					// built from the server URL.
					400, 404 -> {
						val toast = Toast.makeText(this, StringService.getText(this, R.string.error_server_no_data), Toast.LENGTH_SHORT)
						toast.show()
						val menuItem = HbxMenuItem(
								R.string.menu_sign_in,
								HttpClientHelper.getServerUrl(this) + "/pctv/resources/app/assets/drawables/settings-icon.png",
								HbxMenuItem.MainMenuType.SIGN_IN,
								true,
								LoginActivity::class.java.name
						)
						startActivityFromMenuItem(menuItem)
						return false
					}
					401 -> {
						signOut()
						return false
					}
					403 -> {
						Log.w(TAG, "Got code forbidden: " + getLastErrorMessageForTask(taskID))
						return false
					}
					// Rate limiting signs out and shows the long service-unavailable toast, the
					// same handling as 502 and 504 below.
					429 -> {
						signOut()
						val toast = Toast.makeText(this, StringService.getText(this, R.string.general_service_unavailable), Toast.LENGTH_LONG)
						toast.show()
						return false

					}
					500 -> {
						Log.w(TAG, "Got code forbidden: " + getLastErrorMessageForTask(taskID))
						return false
					}
					503 -> {
						val toast = Toast.makeText(this, StringService.getText(this, R.string.error_maintenance), Toast.LENGTH_SHORT)
						toast.show()
						return false
					}
					502,
					504 -> {
						signOut()
						val toast = Toast.makeText(this, StringService.getText(this, R.string.general_service_unavailable), Toast.LENGTH_LONG)
						toast.show()
						return false
					}
					else -> {
						// Any status not listed above toasts and closes the activity.
						val toast = Toast.makeText(this, StringService.getText(this, R.string.error_server_no_data), Toast.LENGTH_SHORT)
						toast.show()
						finish()
						return false
					}
				}
			}
			// Stores the root so getMenu can later resolve the menu link from it.
			taskID == TASK_GET_ROOT -> {
				this.rootRepresentation = response.body
				//Get all application (device) config xrtv_device
				response.body?.getLinkByRel(getString(R.string.xrtv_device))?.apply {
					deviceLink = this
				}

				// Runs in lifecycleScope so it is cancelled with the activity;
				// CancellationException is rethrown to keep that cancellation working, while any
				// other provisioning error is only logged and the menu is still requested.
				lifecycleScope.launch{
					if(!resources.getBoolean(R.bool.uses_verimatrix)) {
						getMenu()
					} else {
						//Get provisioning uri and provision
						response.body?.getLinkByRel(getString(R.string.xrtv_provisionings))?.let {
							try {
								provisionDelegate.autoProvision(it)
							} catch (e: CancellationException) {
								throw e
							} catch (e: Exception) {
								Log.e(TAG, "Provisioning failed", e)
							}
						}
						getMenu()
					}
				}
			}
			taskID == TASK_GET_MENU -> {
				// get the menu
				val menuItems
						= response.body?.getResourcesByRel(getString(R.string.xrtv_menu_node))
				var mainMenuItem: HbxMenuItem? = null
				// Entries that don't map to HbxMenuItem are skipped; for types [MENU_TV, X, Y]
				// only X is started before finishing. If every entry is MENU_TV, nothing starts
				// and this activity stays open.
				for (it in menuItems!!) {
					val menuItem = HalObjectInstantiator.getObjectFromReadableRepresentation(it) as? HbxMenuItem
					if(menuItem is HbxMenuItem) {
						if(menuItem.type != HbxMenuItem.MainMenuType.MENU_TV){
							mainMenuItem = menuItem
							startActivityFromMenuItem(mainMenuItem)
							finish()
							break
						}
					}
				}

				// Fetch the device data
				deviceLink?.let {
					// Runs after the loop even when finish() was just called, so the device check
					// still happens.
					AsyncHALContentTask(this as Context, TASK_GET_DEVICE).execute(it.href)
				}
			}
			taskID == TASK_GET_DEVICE -> {
				response.body?.properties?.apply {
					// When the firmware property differs from the fixed value, the first edit-form
					// resource is posted back with that value on the thread pool executor; an
					// empty form list skips the update.
					if(this["firmware"] != "20.09-release-build2020102210") {
						response.body?.getResourcesByRel("edit-form")?.let {
							if (it.isNotEmpty()) {
								val deviceForm = DeviceForm(it[0])
								deviceForm.setProperty("firmware", "20.09-release-build2020102210")
								PostFormAsyncHalContentTask(this@MainActivityBase as Context, TASK_UPDATE_DEVICE)
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceForm)
							}
						}
					}
					// A serial that no longer matches the provisioned one shows the DRM change
					// message and signs out.
					if(this["serial"] != provisionDelegate.deviceSerial) {
						Toast.makeText(context, R.string.error_drm_uuid_changed, Toast.LENGTH_LONG).show()
						signOut()
					}

				}
			}
		}
		return super.onAsyncHALContentTaskDone(taskID, result, response)
	}

	/**
	 * Valid only after the root step has set rootRepresentation; with no menu link, or if execute
	 * returns null, the activity finishes.
	 */
	private fun getMenu() {
		val menuHref = rootRepresentation?.getLinkByRel(getString(R.string.xrtv_menu))
		if(menuHref == null || AsyncHALContentTask(this as Context, TASK_GET_MENU).execute(menuHref.href) == null) {
			finish()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {

		// Window features must be requested before the content view is set, so this precedes
		// super.onCreate and setContentView.
		if(resources.getBoolean(R.bool.uses_fadein_actionbar)){
			supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY)
		}

		super.onCreate(savedInstanceState)

		if(resources.getBoolean(R.bool.enable_cast) && mCastContext ==null) {

			setContentView(R.layout.activity_main_finishing)
		} else {
			// The splash path shows the wait spinner under a no-UI theme with the action bar
			// hidden.
			showWaitSpinner = true
			setTheme(R.style.NoUiAppTheme)
			setContentView(R.layout.splash)
			supportActionBar?.hide()
		}

		// Missing permissions are collected but not requested
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			var permissions = emptyArray<String>()

			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				permissions += Manifest.permission.READ_EXTERNAL_STORAGE

			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				permissions += Manifest.permission.READ_EXTERNAL_STORAGE

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED)
				permissions += Manifest.permission.FOREGROUND_SERVICE
		}
	}

	override fun doLogin() {
		val intent = Intent(this, LoginActivity::class.java)
		startActivityForResult(intent, REQUEST_CODE_LOGIN)
	}

	/**
	 * The root task must finish before the menu and device steps, since those read links it
	 * stores.
	 */
	override fun initData() {

		initTask = AsyncHALContentTask(this as Context, TASK_GET_ROOT)
		initTask!!.execute(HttpClientHelper.getServiceUrl(this))

		// Re-cache the channel data (after login for example)
		EPGService.runFetchChannelData(this)
		// Re-cache the program now/next data (after login for example)
		EPGService.runFetchProgramsNowData(this)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Re-runs initData for any login result code, including a cancelled login.
		if (requestCode == REQUEST_CODE_LOGIN) {
			initData()
		}
	}

	override fun onStart() {
		super.onStart()

		// Always check that we have stored login
		if (isLoggedIn) {
			// Runs on every start while logged in, so returning to this activity refetches the
			// root and EPG data.
			initData()
		}
	}

	override fun shouldRecreateOnLocaleChange(): Boolean = false

	companion object {
		private val TAG = MainActivityBase::class.java.simpleName

		/**
		 * Task ids tell the callbacks apart; TASK_UPDATE_DEVICE has no branch here, so a
		 * successful update reaches only super.
		 */
		protected const val REQUEST_CODE_LOGIN = 1000
		protected const val TASK_GET_ROOT = 1
		protected const val TASK_GET_MENU = 2
		protected const val TASK_GET_DEVICE = 3
		protected const val TASK_UPDATE_DEVICE = 4
	}
}
