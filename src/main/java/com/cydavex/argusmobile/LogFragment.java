/*
 * Dumps this process's logcat main buffer at LogLevel.levelInitial and keeps only lines matching
 * ".+java.+". Each kept line is formatted by LogLine into a numbered, level-labelled entry with a
 * colour span. The text is copied to the clipboard and then framed by grey start and end markers.
 * The toolbar's navigation button removes the fragment. Clear calls LogLevel.clearLog and shows
 * the empty-log text without reading logcat again.
 */
package com.cydavex.argusmobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cydavex.argusmobile.models.LogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A simple {@link Fragment} subclass that shows the application log.
 */
public class LogFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View logView = inflater.inflate(R.layout.fragment_log, container, false);

        Toolbar toolbar = logView.findViewById(R.id.logToolbar);
        toolbar.setTitle("Log");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes itself without a back-stack entry, so Back does not bring it back.
                getParentFragmentManager()
                        .beginTransaction()
                        .remove(LogFragment.this)
                        .commit();
            }
        });

        Button clearButton = logView.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is reset to the empty-log string instead of being reloaded from logcat.
                LogLevel.clearLog(getActivity(), false);
                TextView logView_ = logView.findViewById(R.id.logView);
                logView_.setText(getString(R.string.empty_log));
            }
        });

        try {
            // Logcat command to dump the main buffer at the current log level
            Process process = Runtime.getRuntime().exec("logcat -b main -v printable -d *:" + LogLevel.levelInitial);

            // Reads stdout
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String read;

            TextView logView_ = logView.findViewById(R.id.logView);
            logView_.setText("");

            int lineNumber = 1;

            // With -d logcat exits after the dump, so readLine hits end of stream. The regex must
            // match the whole line, with at least one character on each side of "java".
            while ((read = reader.readLine()) != null) {
                if (read.matches(".+java.+")) {
                    // Offsets taken around the append give the colour span exactly the formatted
                    // text, not the newline that follows.
                    int startingPoint = logView_.getText().length();
                    LogLine line = new LogLine(read, lineNumber);
                    logView_.append(line.getLine());
                    int finishPoint = logView_.getText().length();
                    ((Spannable) logView_.getText()).setSpan(line.getColor(), startingPoint, finishPoint, 0);
                    logView_.append("\n");
                    // Counts only kept lines, so after the loop it is one past the number shown.
                    lineNumber += 1;
                }
            }

            // Add logs to clipboard
            ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copied before the markers are inserted, so the clipboard holds only the formatted
            // lines.
            ClipData clip = ClipData.newPlainText("Argus Log", logView_.getText());

            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }

            // Add message markers around the displayed messages
            String startMessage = "[start of message 1 to " + (lineNumber - 1) + "]\n\n";
            String endMessage = "\n[end of message 1 to " + (lineNumber - 1) + "]\n\n";
            // getEditableText returns null unless the TextView holds an Editable buffer; in that
            // case the fallback replaces the dump with the empty-log text.
            Editable logEditable = logView_.getEditableText();

            if (logEditable != null) {
                logEditable.insert(0, startMessage);
                logView_.append(endMessage);
                ((Spannable) logView_.getText()).setSpan(new ForegroundColorSpan(Color.GRAY), 0, startMessage.length(), 0);
                ((Spannable) logView_.getText()).setSpan(new ForegroundColorSpan(Color.GRAY),
                        logView_.getText().length() - endMessage.length(), logView_.getText().length(), 0);
            } else {
                logView_.setText(R.string.empty_log);
            }


            reader.close();


        } catch (IOException e) {
            e.printStackTrace();
        }


        // Return the root of the fragment
        return logView;
    }


    /**
     * Helper class to format the log lines correctly.
     */
    private static class LogLine {
        private String formattedLine;
        private ForegroundColorSpan color;

        /**
         * Formats by fixed column offsets: characters 0 to 16 become the time column, index 31 is
         * the level letter and the rest is the message. Lines shorter than 32 characters pass
         * through unchanged with no colour.
         */
        LogLine(String read, int lineNumber) {
            if (read.length() >= 32) {
                char level = read.charAt(31);
                final StringBuilder formattedLine = new StringBuilder();

                formattedLine.append("#").append(String.format("%06d".toLowerCase(), lineNumber))
                        .append("\t\t").append(read, 0, 17).append("\t\t");

                // An unrecognised letter adds no label and leaves color null.
                switch(level) {
                    case 'D':
                        formattedLine.append("DEBUG\t\t");
                        color = new ForegroundColorSpan(Color.BLACK);
                        break;
                    case 'I':
                        formattedLine.append("INFO\t\t\t");
                        color = new ForegroundColorSpan(Color.BLACK);
                        break;
                    case 'A':
                        formattedLine.append("ASSERT\t\t");
                        color = new ForegroundColorSpan(Color.BLACK);
                        break;
                    case 'W':
                        formattedLine.append("WARN\t\t");
                        color = new ForegroundColorSpan(Color.BLUE);
                        break;
                    case 'E':
                        formattedLine.append("ERROR\t\t");
                        color = new ForegroundColorSpan(Color.RED);
                        break;
                    case 'V':
                        formattedLine.append("VERBOSE\t");
                        color = new ForegroundColorSpan(Color.BLACK);
                        break;
                }
                // Everything after the level letter, trimmed of the spacing logcat puts around the
                // message.
                formattedLine.append(read.substring(32).trim());

                this.formattedLine = formattedLine.toString();
            } else {
                this.formattedLine = read;
            }
        }

        String getLine() {
            return formattedLine;
        }

        ForegroundColorSpan getColor() {
            return color;
        }
    }
}
