/*
 * Hosts the app's single screen, a MainFragment placed in the content area, and passes URIs from
 * incoming intents to it through the URI live data of its HistoryViewModel. On first creation the
 * activity commits the fragment and takes that live data. On recreation it takes the live data
 * from the restored fragment. Both the launching intent and later intents go through the same
 * filter before being posted. It also sets the recent-tasks label, icon and colour on each start,
 * and closes the shared database when destroyed.
 */
package com.evrorio.loc;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.ViewModelHelper;
import app.ui.HistoryViewModel;
import app.ui.MainFragment;

import com.evrorio.loc.db.LocDb;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

public final class MainActivity extends AppCompatActivity {

    /**
     * Holds the HistoryViewModel's URI live data; both branches of onCreate assign it, so
     * onNewIntent, which the platform delivers only to an already created activity, can post to
     * it.
     */
    public MutableLiveData<Uri> intentLiveData;

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getData() != null && intent.getData().isHierarchical()
                && intent.getData().getPath() != null && intent.getData().getPath().length() > 0) {
            intentLiveData.setValue(intent.getData());
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so committing another
        // here would place a second one in the content area.
        if (savedInstanceState == null) {
            MainFragment mainFragment = new MainFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(android.R.id.content, mainFragment);
            transaction.commit();

            // The view model is requested for the fragment just committed, so the URI posted below
            // reaches that fragment's model.
            intentLiveData = ViewModelHelper.get(mainFragment,
                    HistoryViewModel.class, getApplication()).getUriLiveData();

            Intent intent = getIntent();
            if (intent != null && intent.getData() != null && intent.getData().isHierarchical()
                    && intent.getData().getPath() != null
                    && intent.getData().getPath().length() > 0) {
                // The launching intent gets the same filter that onNewIntent applies.
                intentLiveData.setValue(getIntent().getData());
            }
        } else {
            // the restored fragment keeps its view model, and with it the live data
            intentLiveData = ViewModelHelper.get(getSupportFragmentManager().findFragmentById(android.R.id.content),
                    HistoryViewModel.class, getApplication()).getUriLiveData();
        }

    }

    public void onDestroy() {
        // Also clears the static instance, so the next getDatabase call builds a fresh database.
        LocDb.companion.closeDatabase();
        super.onDestroy();
    }

    public void onStart() {
        super.onStart();
        // From API 28 the task description takes the icon's resource id; older levels need the
        // icon decoded to a Bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager.TaskDescription taskDescription =
                    new ActivityManager.TaskDescription(getString(R.string.app_name),
                            R.mipmap.ic_launcher, getResources().getColor(R.color.colorTaskBar));
            setTaskDescription(taskDescription);
        }

        else {
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name),
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), getResources().getColor(R.color.colorTaskBar)));
        }

    }
}
