package com.dalvazo.lightingnotification.utils;

import android.content.Context;
import android.util.Log;

import com.dalvazo.lightingnotification.preferences.PrefsName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the package names marked in the app list, one per line, in List/Ignor.dat of the app's own
 * storage, so that the notification service reads the same list.
 */
public class LoadSaveListIgnor {

    /**
     * Returns a new list that callers may change; it is empty until something has been saved.
     */
    public static List<String> LoadList(Context context) {
        File file = new File(new File(context.getFilesDir(), PrefsName.IgnoreListFolder), PrefsName.IgnoreListName + PrefsName.ListEnds);
        List<String> list = new ArrayList<>();
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null)
                    list.add(line);
            } catch (IOException e) {
                Log.e("LoadSaveListIgnor", e.toString());
            }
        }
        return list;
    }

    public static void SaveList(Context context, List<String> list) {
        File file = new File(new File(context.getFilesDir(), PrefsName.IgnoreListFolder), PrefsName.IgnoreListName + PrefsName.ListEnds);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            for (String name : list)
                writer.write(name + "\n");
        } catch (IOException e) {
            Log.e("LoadSaveListIgnor", e.toString());
        }
    }
}
