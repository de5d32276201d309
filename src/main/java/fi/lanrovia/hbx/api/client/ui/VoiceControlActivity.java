/*
 * Sends spoken commands to a set-top box through the HAL service. onCreate reads ARG_SHOW_UI: with
 * the selector UI the user picks a device from a grid, and without it the activity is translucent
 * and goes straight to speech recognition. initData starts task id 1 to fetch device links.
 * onAsyncHALContentTaskDone keeps the links whose title contains "STB", may pick the saved or the
 * first device, and then shows the grid or starts the recognizer. The recognizer result comes to
 * onActivityResult with request code 0, which logs the phrase and posts it as JSON to the device's
 * command URL, or opens a number dialog if it starts with "password". selectedDevice,
 * pendingResult and task 1 are shared across these steps.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.common.collect.ImmutableMap;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.LinkArrayAdapter;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

public class VoiceControlActivity extends DataAccessActivity implements LinkArrayAdapter.DeviceAdapterCallbacks {
    public static final String TAG = VoiceControlActivity.class.getSimpleName();

    /**
     * Intent extra that defaults to true, so the selector is shown unless the caller passes false.
     */
    public static final String ARG_SHOW_UI = "show_device_selector_ui";
    public boolean useDeviceSelectorUi;
    public ArrayAdapter<String> logAdapter;
    public ArrayAdapter<Link> deviceAdapter;
    public SharedPreferences preferences;
    public GridView deviceGrid;

    public Link selectedDevice = null;
    /**
     * Holds the digits last entered in showNumberDialog.
     */
    public String password = "";
    /** A recognizer result that came in while the device list was loading; taken once it is in. */
    private Intent pendingResult = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the speech recognizer started by startVoiceRecognition.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // Id 1 is the device-list task started by getDeviceData.
            AsyncTask deviceTask = getTaskObjectForId(1);
            if (deviceTask != null && deviceTask.getStatus() == AsyncTask.Status.RUNNING) {
                // Made again while the recognizer was open, the screen loads its devices anew. The
                // task hands its result over on the main thread, so waiting here would never end.
                pendingResult = data;
                return;
            }
            // Populate the wordsList with the String values the recognition engine thought it heard
            ArrayList<String> wordsList = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // The recognizer lists its candidates best first, so index 0 is the most likely
            // phrase.
            String command = wordsList.get(0);

            Toast toast = Toast.makeText(this, command, Toast.LENGTH_LONG);

            toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,0);
            toast.show();

            // indexOf == 0 means the lowercased phrase starts with "password"; for example
            // "Password 1234" opens the dialog instead of sending the phrase.
            if (command.toLowerCase().indexOf("password") == 0) {
                showNumberDialog();
                return;
            }
            else {
                logAdapter.add("Sent command" + (selectedDevice == null ? "Tv" : " to " + selectedDevice.getTitle()) + ": " + command);

                // selectedDevice is read just below and is set from task 1's result, so that task
                // must be done before the URL is built.
                waitForDeviceTask();

                SessionCreateAsyncHALContentTask hackIntArt = new SessionCreateAsyncHALContentTask(this, 0);
                // The target device's name becomes the last path segment of the command URL.
                String hackUrl = HttpClientHelper.getServiceUrl(this) + "/xrtv/media/hacks/intent/command/" + selectedDevice.getName();
                // JSONObject.quote escapes the phrase and wraps it in quotes, so the body stays
                // valid JSON; for example say "hi" becomes "say \"hi\"".
                hackIntArt.setJsonData("{\"type\":\"voice-command\",\"data\":" + JSONObject.quote(command) + "}");
                hackIntArt.execute(hackUrl);
            }
        }
        else if (requestCode == 1 && resultCode == RESULT_OK) {
            for (String language : data.getStringArrayListExtra(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS)) {
            }
            return;
        }

        // Without the selector UI the activity exists for a single command, so it closes after any
        // result that has not returned earlier, including a canceled recognizer.
        if (!useDeviceSelectorUi) {
            finish();
        }
    }

    /**
     * Checks task 1's status every 100 ms and returns once the task is absent or no longer
     * RUNNING; an interrupt is printed and the polling goes on.
     */
    public final void waitForDeviceTask() {
        AsyncTask t = (AsyncHALContentTask) getTaskObjectForId(1);

        while (t != null && t.getStatus() == AsyncTask.Status.RUNNING) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void getDeviceData() {
        // Id 1 links this task to the checks in onActivityResult, waitForDeviceTask and
        // onAsyncHALContentTaskDone.
        AsyncHALContentTask t = new AsyncHALContentTask((Context) this, 1);
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getServiceUrl(this),
                getString(R.string.hal_devices));
    }

    @Override
    public void initData() {
        getDeviceData();
    }

    @Override
    public void onAsyncHALContentTaskCanceled(int id) {
        super.onAsyncHALContentTaskCanceled(id);

        // A canceled task of any id closes the screen.
        finish();
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int id, ReadableRepresentationAdapter halRRAdapter, HalResponse<ReadableRepresentation> body) {
        super.onAsyncHALContentTaskDone(id, halRRAdapter, body);

        // Results that arrive after the activity has begun finishing are ignored.
        if (isFinishing()) {
            return false;
        }

        ReadableRepresentation response = body.getBody();

        if (response == null) {
            return false;
        }

        if (id == 1) {
            List<Link> tvLinks = response.getLinksByRel("xrtv:device");

            for (Link l : tvLinks) {
                // Only links whose title contains "STB" are offered; the other xrtv:device links
                // are dropped.
                if (l.getTitle().contains("STB")) {
                    deviceAdapter.add(l);
                }
            }

            deviceAdapter.notifyDataSetChanged();

            // A device is picked automatically when there is no selector to choose from, or when a
            // spoken command is waiting for a target; otherwise the user picks one through
            // onDeviceClick.
            if ((!useDeviceSelectorUi || pendingResult != null) && deviceAdapter.getCount() > 0) {
                String deviceHref = preferences.getString("selected_voice_control_device", "");
                // Defaults to the first device. The loop then replaces it with a link whose href
                // equals the saved preference, and if several match, the last one wins.
                selectedDevice = deviceAdapter.getItem(0);

                for (Link l : ((LinkArrayAdapter) deviceAdapter).getLinks()) {
                    if (l.getHref().compareTo(deviceHref) == 0) {
                        selectedDevice = l;
                    }
                }
            }

            if (useDeviceSelectorUi) {
                // Set adapter to the device grid
                deviceGrid.setAdapter(deviceAdapter);
            }
            else if (pendingResult == null) {
                // Without the selector UI and with nothing pending, recognition starts right away
                // for the chosen device.
                startVoiceRecognition();
            }

            if (pendingResult != null) {
                // The command spoken before the screen was made again goes to the saved device,
                // once this task has finished: until then it still counts as running.
                final Intent result = pendingResult;
                // Cleared before posting, so a second completion of task 1 cannot replay the same
                // command.
                pendingResult = null;
                // Posting delays the call until this method has returned and the task is no longer
                // RUNNING, so the repeated onActivityResult passes its running check instead of
                // storing the result again.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onActivityResult(0, RESULT_OK, result);
                    }
                });
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Read before super.onCreate so that the translucent theme is set before the window is
        // built.
        useDeviceSelectorUi = intent.getBooleanExtra(ARG_SHOW_UI, true);

        if (!useDeviceSelectorUi) {
            setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        }

        super.onCreate(savedInstanceState);

        if (useDeviceSelectorUi) {
            // Show the content
            setContentView(R.layout.voice_control);
        }

        // Activity-private preferences; they keep the selected device's href under
        // selected_voice_control_device.
        preferences = getPreferences(Context.MODE_PRIVATE);

        logAdapter = new ArrayAdapter<String>(this, R.layout.text_view_setting);

        // The log and the grid exist only in the voice_control layout, so without the selector UI
        // they are null; the log is guarded here, and the grid is only used when the selector is
        // on.
        ListView log = (ListView) findViewById(R.id.lv_voice_log);

        if (log != null) {
            log.setAdapter(logAdapter);
        }

        deviceGrid = (GridView) findViewById(R.id.device_grid);
        // The LinkArrayAdapter gets a map from one device profile URI to the box_item row layout.
        deviceAdapter = new LinkArrayAdapter(this, ImmutableMap.of("http://api.hbx.fi/a/xrtv/profiles/device/tv/", R.layout.box_item));

        initData();
    }

    @Override
    public void onDeviceClick(Link l) {
        // The choice is saved so that the next automatic pick in onAsyncHALContentTaskDone selects
        // this device again.
        selectedDevice = l;
        SharedPreferences.Editor e = preferences.edit();
        e.putString("selected_voice_control_device", selectedDevice.getHref());
        e.apply();

        startVoiceRecognition();
    }

    public final void startVoiceRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
        // The prompt ends with the selected device's title, so selectedDevice must be set before
        // this is called.
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, StringService.Companion.getText(this, R.string.send_voice_command_to_device_prompt) + selectedDevice.getTitle());
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AuraAlertDialog);
        builder.setTitle("Enter password");

// Set up the input
        final EditText input = new EditText(new ContextThemeWrapper(this, R.style.AuraAlertDialog));
        // Numeric keyboard with the entered characters masked.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                password = input.getText().toString();

                SessionCreateAsyncHALContentTask hackIntArt = new SessionCreateAsyncHALContentTask(VoiceControlActivity.this, 0);
                // Waits for task 1 so that selectedDevice has been set before the URL is built.
                waitForDeviceTask();
                String hackUrl = HttpClientHelper.getServiceUrl(VoiceControlActivity.this) + "/xrtv/media/hacks/intent/command/" + selectedDevice.getName();
                // Sends the same voice-command body as a spoken phrase, with the text "password "
                // followed by the entered digits.
                hackIntArt.setJsonData("{\"type\":\"voice-command\",\"data\":\"password " + password + "\"}");
                hackIntArt.execute(hackUrl);

                // As in onActivityResult, without the selector UI the screen closes once the
                // command has been sent.
                if (!useDeviceSelectorUi) {
                    finish();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Cancel sends nothing, and the activity stays open even without the selector UI.
                dialog.cancel();
            }
        });

        builder.show();
    }
}
