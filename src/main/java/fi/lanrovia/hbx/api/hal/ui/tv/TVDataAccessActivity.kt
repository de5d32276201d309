/*
 * Keeps a logged-in flag for TV screens in step across the saved instance bundle, the default
 * shared preferences under "LOGGED_IN_VALUE" and the result of LoginActivity, and tracks HAL
 * content tasks by id. onCreate restores the flag, onPostCreate opens the login screen when it is
 * false, onActivityResult records the outcome, and onResume calls the subclass's initData when
 * preferences show a login made elsewhere. Tasks register through registerOnFinishedListener and
 * report back through callbacks that dismiss the shared progress dialog. onDestroy cancels them.
 * Signing out clears the token, HTTP cache and EPG data, then restarts the app's leanback launcher
 * activity.
 */
package fi.lanrovia.hbx.api.hal.ui.tv

import android.annotation.TargetApi
import android.app.Activity
import android.app.ProgressDialog
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Adapter

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.ui.PushIntentFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncDeleteHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.LoginActivity

import java.net.HttpURLConnection
import java.util.concurrent.CopyOnWriteArrayList

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract class TVDataAccessActivity : FragmentActivity(), AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks
{
  companion object
  {
    // Request code that pairs the startActivityForResult call in doLogin with the check in
    // onActivityResult.
    const val LOGIN_REQUEST_ID = 1000
    private val logTag: String = DataAccessActivity::class.java.simpleName

  }

  // Mirrors the stored preference. isLoggedIn exposes it, and onResume compares it with the stored
  // value to spot changes.
  private var loggedIn: Boolean = false
  // Stops login screens from stacking. doLogin sets it, the login result clears it, and onCreate
  // resets it.
  private var loginShowing = false
  var mActivityRR: ReadableRepresentation? = null
  var mPushIntentFragment: PushIntentFragment? = null
  var mDataSource: Adapter? = null
  private var progressDialog: ProgressDialog? = null
  var showWaitSpinner = false
  // A copy-on-write list lets registerOnFinishedListener remove entries while it iterates, because
  // each loop walks a snapshot.
  private var asyncTasks = CopyOnWriteArrayList<AsyncHALContentTaskBase<*>>()
  private var imageFetchers: MutableList<ImageFetcher> = mutableListOf()

  fun isLoggedIn(): Boolean
  {
    return loggedIn
  }

  protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
  {
    super.onActivityResult(requestCode, resultCode, data)

    // Results for other request codes pass through without touching the login state.
    if(requestCode == LOGIN_REQUEST_ID)
    {
      loginShowing = false
      
      if(resultCode == Activity.RESULT_OK)
      {
        loggedIn = true
      }
      else if(resultCode == Activity.RESULT_CANCELED)
      {
        loggedIn = false
        finish()
      }

      // Persisting lets other activities of this class pick up the change in onResume. A result
      // code other than OK or CANCELED leaves the flag as it was, and that value is what gets
      // saved here.
      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("LOGGED_IN_VALUE", loggedIn).apply()

      if(! loggedIn)
      {
        finish()
      }
    }
  }

  protected override fun onResume()
  {
    super.onResume()

    val loginSet = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LOGGED_IN_VALUE", false)

    // Example: a login finishes in another activity, so the stored value is true and this field is
    // false. initData then runs once and the field becomes true. A stored false only clears the
    // field and does not reload.
    if(loggedIn != loginSet)
    {
      if(loginSet)
      {
        initData()
      }

      loggedIn = loginSet
    }

    if(imageFetchers.isNotEmpty())
    {
      for(eachFetcher in imageFetchers)
      {
      }
    }
  }

  fun signOut()
  {
    loggedIn = false
    // Written before the restart, so relaunched activities read false in onCreate and open the
    // login screen from onPostCreate.
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("LOGGED_IN_VALUE", loggedIn).apply()

    val reader = HalReader(this)
    reader.removeContextToken("xrtv")
    HttpClientHelper.deleteCache()
    EPGService.runCancelAllTasks(this)
    EPGService.runClearAllData(this)

    // Restart from the app's leanback launcher activity
    val i = Intent(Intent.ACTION_MAIN)
    i.setPackage(getBaseContext().packageName)
    i.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
    val apps = getPackageManager().queryIntentActivities(i, 0)
    // If the package has no leanback launcher activity, the state is still cleared but nothing is
    // restarted.
    if (!apps.isEmpty())
    {
      val resolveInfo = apps[0]
      // CLEAR_TASK with NEW_TASK drops the existing task, so Back cannot return to screens opened
      // while signed in.
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
      i.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
      startActivity(i)
    }
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
  {
    return super.onKeyDown(keyCode, event)
  }

  fun doLogin()
  {
    // A second call while the login screen is open only logs.
    if(! loginShowing)
    {
      loginShowing = true
      val i = Intent(this, LoginActivity::class.java)
      startActivityForResult(i, LOGIN_REQUEST_ID)
    }
    else
    {
      Log.i(logTag, "Login screen already showing")
    }
  }

  override val callbackContext: Context
    get() = this

  fun getLastErrorMessageForTask(id: Int): String?
  {
    // Several tasks could share an id here. The first match in registration order supplies the
    // message.
    val taskList = asyncTasks.filter { taskObject -> taskObject.taskID == id }

    if(taskList.isNotEmpty())
    {
      return taskList.iterator().next().lastErrorMessage
    }

    Log.e(logTag, "Task with id '$id' was not found")
    return null
  }

  fun getLastResponseCodeForTask(id: Int): Int
  {
    val taskList = asyncTasks.filter { taskObject -> taskObject.taskID == id }

    if(taskList.isNotEmpty())
    {
      return taskList.iterator().next().lastResponseCode
    }

    Log.e(logTag, "Task with id '$id' was not found")
    // -1 marks an id with no registered task.
    return  -1
  }

  fun getTaskObjectForId(id: Int): AsyncHALContentTaskBase<*>?
  {
    for(eachTask in asyncTasks)
    {
      if(eachTask.taskID == id)
      {
        return eachTask
      }
    }

    return null
  }

  fun getTaskObjectListForId(id: Int): List<AsyncHALContentTaskBase<*>>
  {
    // Returns a separate list, so later registrations do not change what the caller holds.
    return asyncTasks.filter { taskObject -> taskObject.taskID == id }.toMutableList()
  }

  abstract fun initData()

  override fun onPreExecuteAsyncHALContentTask(taskID: Int)
  {
  }

  override fun onAsyncHALContentTaskCanceled(taskID: Int)
  {
    // The dialog is created in onCreate. The !! therefore relies on callbacks arriving only after
    // onCreate.
    progressDialog!!.dismiss()
  }

  override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean
  {
    val completion = response.body

    val progress =  progressDialog!!.isShowing

    if(progress)
    {
      progressDialog!!.dismiss()
    }

    // The login screen opens when the response has no body and the task's last code is 200 or 401.
    // The code is looked up from the first registered task with this id.
    if(completion == null && (getLastResponseCodeForTask(taskID) == HttpURLConnection.HTTP_OK || getLastResponseCodeForTask(taskID) == HttpURLConnection.HTTP_UNAUTHORIZED))
    {
      doLogin()
    }

    // The device delete task (id -1) finishes the sign out
    if(taskID == -1)
    {
      // The delete task from signOutAndUnassignDevice uses id -1. Its completion signs out
      // whatever the response was.
      signOut()
    }

    return true
  }

  protected override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)

    progressDialog = ProgressDialog(this)

    asyncTasks = CopyOnWriteArrayList()
    loginShowing = false

    // A saved bundle value takes precedence over preferences. onResume still reconciles the two
    // afterwards.
    if(savedInstanceState != null && savedInstanceState.containsKey("LOGGED_IN_VALUE"))
    {
      loggedIn = savedInstanceState.getBoolean("LOGGED_IN_VALUE")
    }
    else
    {
      loggedIn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LOGGED_IN_VALUE", false)
    }
  }

  protected override fun onDestroy()
  {
    if(imageFetchers.isNotEmpty())
    {
      for(eachFetcher in imageFetchers)
      {
      }
    }

    for(eachTask in asyncTasks)
    {
      // cancel(true) allows running task threads to be interrupted. It is done before
      // super.onDestroy while the list is intact.
      eachTask.cancel(true)
    }

    super.onDestroy()

    if(progressDialog!!.isShowing)
    {
      progressDialog!!.dismiss()
    }
  }

  protected override fun onPause()
  {
    super.onPause()

    if(isFinishing)
    {
      if(imageFetchers.isNotEmpty())
      {
        for(eachFetcher in imageFetchers)
        {
        }
      }
    }
  }

  protected override fun onPostCreate(savedInstanceState: Bundle?)
  {
    super.onPostCreate(savedInstanceState)

    // Runs once creation is complete. With no saved or stored login, the login screen opens on
    // first display.
    if(! loggedIn)
    {
      doLogin()
    }
  }

  protected override fun onSaveInstanceState(outState: Bundle)
  {
    super.onSaveInstanceState(outState)
    outState.putBoolean("LOGGED_IN_VALUE", loggedIn)
  }


  override fun onTrimMemory(level: Int)
  {
    super.onTrimMemory(level)

    // Determine which lifecycle or system event was raised.
    when (level)
    {
      ComponentCallbacks2.TRIM_MEMORY_COMPLETE ->
      {
      }

      ComponentCallbacks2.TRIM_MEMORY_MODERATE ->
      {
      }

      // At the background level, EPG tasks are also cancelled and programme data cleared. This is
      // narrower than the full EPG data clear done by signOut.
      ComponentCallbacks2.TRIM_MEMORY_BACKGROUND ->
      {
        Glide.get(this).trimMemory(level)

        EPGService.runCancelAllTasks(this)
        EPGService.runClearAllProgramData(this)
      }

      ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE ->
      {
        Glide.get(this).trimMemory(level)
        Glide.get(this).trimMemory(level)
      }

      ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ->
      {
        Glide.get(this).trimMemory(level)
      }
      ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ->
      {
        Glide.get(this).trimMemory(level)
      }

      ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN ->
      {
      }
    }
  }

  fun registerImageFetcher(imageFetcher: ImageFetcher)
  {
    imageFetchers.add(imageFetcher)
  }

  // Drops any entry with the same id and any finished task before adding. Afterwards the new task
  // is the only entry with its id.
  override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>)
  {
    for(eachTask in asyncTasks)
    {
      if(eachTask.taskID == asyncTask.taskID || eachTask.status == AsyncTask.Status.FINISHED)
      {
        asyncTasks.remove(eachTask)
      }
    }

    asyncTasks.add(asyncTask)
  }

  /**
   * Delete device resource, or sign out directly if there is no device link
   */
  fun signOutAndUnassignDevice(deviceLink: Link?)
  {
    if(deviceLink != null)
    {
      // The id -1 is the value onAsyncHALContentTaskDone checks to finish the sign-out. The thread
      // pool executor lets this delete run alongside other tasks.
      AsyncDeleteHALContentTask(this as Context, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceLink)
    }
    else
    {
      Log.w(logTag, "signOut: Device link is null, not deleting device resource")
      signOut()
    }
  }
}
