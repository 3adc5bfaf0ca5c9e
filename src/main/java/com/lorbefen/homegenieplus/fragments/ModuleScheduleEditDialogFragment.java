/*
 * Edits one schedule in an alert dialog: the form state kept in scheduleItemFormData is loaded
 * from the schedule's JSON Data, shown through spinners, toggle buttons, a time list, per-template
 * option controls and a script editor page in a WebView, and written back when OK is pressed.
 * setData must supply the schedule, module, templates and list of existing schedules before
 * onCreateDialog runs, since that method builds the whole view and calls refreshScheduleData.
 * Widget listeners write into scheduleItemFormData and into the templates' scheduleConfig maps.
 * The OK handler then serializes them with Jackson into schedule.Data, derives
 * schedule.CronExpression, and fills schedule.Script either from the chosen templates or from the
 * editor page through the JavaScript bridge. The listeners that start a full refresh are attached
 * once, a second after the first refresh.
 */
package com.lorbefen.homegenieplus.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.util.Pair;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Schedule;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ScheduleTimeOccurrencesAdapter;
import com.lorbefen.homegenieplus.data.ScheduleEventType;
import com.lorbefen.homegenieplus.data.ScheduleFormData;
import com.lorbefen.homegenieplus.data.ScheduleOccurrenceType;
import com.lorbefen.homegenieplus.fragments.ModuleScheduleFragment.ScheduleTemplate;
import com.lorbefen.homegenieplus.utility.ColorSeekBar;
import com.lorbefen.homegenieplus.utility.MinMaxFilter;
import com.lorbefen.homegenieplus.utility.NestedWebView;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModuleScheduleEditDialogFragment extends AppCompatDialogFragment {

    /**
     * Becomes true only inside the OK handler, in script mode even before the editor page has
     * answered; Cancel or any other way of closing the dialog leaves it false.
     */
    public boolean confirmed;
    /**
     * Edited in place: the OK handler writes Name, Description, Data, CronExpression and Script
     * straight into this object, and the editor bridge reads and replaces Script on it. It is the
     * same instance that was passed to setData.
     */
    private Schedule schedule;
    /**
     * Supplies the connector whose runnable program modules fill the program-select option
     * control. After recreation it is looked up again in the manager by provider id, domain and
     * address instead of keeping the deserialized copy.
     */
    private Module module;
    /**
     * Inflated in onCreateDialog and handed back unchanged by onCreateView; every widget lookup in
     * this class goes through it.
     */
    private ScrollView rootView;
    /**
     * Template catalogue from setData. Its order must match the entries of the shared preset
     * spinner adapter, because the spinner listeners map a position i straight to
     * templates.get(i), and getTemplate records each found index in the template's position field.
     */
    private ArrayList<ModuleScheduleFragment.ScheduleTemplate> templates = new ArrayList<>();


    private TextInputEditText textInputName;
    private TextInputEditText textInputDescription;
    private TextView dateFromLabel;
    private TextView dateToLabel;
    private FlexboxLayout dowContainer;
    private FlexboxLayout daysContainer;
    private FlexboxLayout monthsContainer;
    private AppCompatSpinner occursDaysModeSpinner;
    private AppCompatSpinner occursMonthsModeSpinner;
    /**
     * Every schedule already known; the name watcher rejects a new name that equals any of their
     * names, ignoring case.
     */
    private ArrayList<Schedule> scheduleList;
    private AppCompatSpinner scheduleModeSpinner;
    private AppCompatSpinner actionTypeSpinner;
    private ScheduleTimeOccurrencesAdapter timeOccurrencesAdapter;
    private MaterialButton addTimeButton;

    /**
     * Form state the whole dialog works on: widget listeners write to it, refreshScheduleData
     * reads it back into the widgets, and buildCron and renderScheduleScript turn it into the cron
     * text and the script. loadJsonConfig replaces the object, so code has to read the field each
     * time rather than hold an older reference.
     */
    private ScheduleFormData.ScheduleItem scheduleItemFormData = new ScheduleFormData.ScheduleItem();
    private RecyclerView timeOccurrencesRecyclerView;
    /**
     * Shared by pickTime and its callbacks. pickTime's positive button writes the picked hour and
     * minute into this field, not into its calendar parameter, and the callbacks format this field
     * to get the chosen time.
     */
    private Calendar scheduledTime;
    private MaterialCheckBox onEveryOccurrCheckbox;
    private MaterialCheckBox atStartOccurrCheckbox;
    private MaterialCheckBox atEndOccurrCheckbox;
    private AppCompatSpinner onEveryOccurrSpinner;
    private AppCompatSpinner atStartOccurrSpinner;
    private AppCompatSpinner atEndOccurrSpinner;
    /**
     * True until the delayed block in the first refreshScheduleData runs; that block clears it and
     * then attaches the listeners that call refreshScheduleData, so each of those listeners is
     * attached once.
     */
    private boolean initialRefresh = true;
    private NestedWebView webEditorView;
    /**
     * Editor page loaded into the WebView when the dialog is built, and loaded again by
     * renderScheduleScript after it replaces schedule.Script.
     */
    private static final String EDITOR_START_PAGE_URL = "file:///android_asset/html/editor/main.html";
    /**
     * JavaScript expression run in the editor page by the OK handler in script mode; its callback
     * completes the dismissal held back in onDismiss.
     */
    private static final String EDITOR_SET_PROGRAM_TEXT = "setProgramText()";
    /**
     * True from OK in script mode until the page has handed its text to the bridge; this
     * fragment, whose removal confirms the schedule, stays until then (see onDismiss).
     */
    private boolean awaitingScript;
    /**
     * Skeleton script for template mode with three placeholder lines, //{start}//, //{end}// and
     * //{each}//, which renderScriptBlock replaces with rendered template code. The placeholders
     * are JavaScript line comments, so a block left unfilled remains a comment;
     * renderScheduleScript compares its result with this constant to tell whether anything was
     * filled.
     */
    private static final String AutoGeneratedCode = "// auto-generated code from template\n" +
            "if (!$$.onPrevious() && $$.onNext()) {\n" +
            "  // this is start of a time slot\n" +
            "\n" +
            "  //{start}//\n" +
            "} else if ($$.onPrevious() && !$$.onNext()) {\n" +
            "  // this is end of a time slot\n" +
            "\n" +
            "  //{end}//\n" +
            "} else {\n" +
            "  // this is for any other single occurrence\n" +
            "  // and every minute within a time slot\n" +
            "\n" +
            "  //{each}//\n" +
            "}\n";

    public class WebEditorInterface {
        Context context;

        String clipboard;

        public void setClipboard(String text) {
            clipboard = text;
        }

        public WebEditorInterface(Context c) {
            context = c;
        }

        /**
         * WebView invokes bridge methods on its own background thread, not on the UI thread; this
         * one replaces schedule.Script with the text the page passes.
         */
        @JavascriptInterface
        public void setProgramText(String text) {
            schedule.Script = text;
        }

        /**
         * Hands the page the current schedule.Script, which renderScheduleScript may have just
         * replaced before reloading the page.
         */
        @JavascriptInterface
        public String getProgramText() {
            return schedule.Script;
        }

        @JavascriptInterface
        public String getClipboard() {
            return clipboard;
        }
    }

    /**
     * Builds the color option: a ColorSeekBar plus a transition field limited by MinMaxFilter to 0
     * through 3600. The stored value has the form color|seconds, for example "#FF8000|5", with
     * transform rgb:hsb, so renderActionScript later converts it into hue, saturation, brightness
     * and timing.
     */
    private View addColorInputComponent(ViewGroup container, ScheduleFormData.ScriptTemplate template, String key, String defValue) {
        View view = getLayoutInflater().inflate(R.layout.scheduler_options_color_control, container, false);
        ColorSeekBar colorSeekBar = view.findViewById(R.id.color_seek_bar);
        EditText timeTransition = view.findViewById(R.id.color_transition_input);
        timeTransition.setFilters(new InputFilter[]{new MinMaxFilter("0", "3600")});

        ScheduleFormData.ScriptTemplateOption dynamicOption = new ScheduleFormData.ScriptTemplateOption();
        // A fresh option is registered only when the key is missing; otherwise just the stored
        // value is read, and the listeners below later put the fresh object, with its id unset, in
        // place of the stored one.
        if (!template.scheduleConfig.containsKey(key)) {
            dynamicOption.id = key;
            dynamicOption.value = defValue;
            dynamicOption.transform = "rgb:hsb";
            template.scheduleConfig.put(key, dynamicOption);
        } else {
            defValue = template.scheduleConfig.get(key).value;
        }

        if (!defValue.isEmpty()) {

            // A separator at a position above zero splits the value: "#00FF00|2" gives color
            // "#00FF00" and transition "2". Without a separator the whole value is parsed as a
            // color and the transition field stays empty.
            if (defValue.indexOf("|") > 0) {
                String[] colorAndTime = defValue.split("\\|");
                defValue = colorAndTime[0];
                view.postDelayed(() ->
                        timeTransition.setText(colorAndTime[1]), 50);
            }
            // Color.parseColor accepts forms such as "#RRGGBB". The parsed color, like the
            // transition text above, is pushed into the controls 50 ms later through postDelayed,
            // not while this method runs.
            final int color = Color.parseColor(defValue);
            view.postDelayed(() -> {
                colorSeekBar.setColor(color);
            }, 50);

        }

        ScheduleFormData.ScriptTemplateOption finalDynamicOption = dynamicOption;
        colorSeekBar.setOnColorChangeListener(colorBarPosition -> {
            float[] hsv = new float[3];
            Color.colorToHSV(colorBarPosition, hsv);
            // Dropping the alpha byte leaves six hex digits: 0xFF336699 becomes 0x336699 and is
            // stored as "#336699|" followed by the current transition text, e.g. "#336699|10".
            // Edits to the transition field are stored only here or when an editor action such as
            // Done fires.
            int color = colorBarPosition & 0x00ffffff;
            finalDynamicOption.value = String.format("#%06X", color) + "|" + timeTransition.getText();
            finalDynamicOption.transform = "rgb:hsb";
            template.scheduleConfig.put(key, finalDynamicOption);
        });
        // Stores the same color|seconds value again when the keyboard action key is used;
        // returning false leaves the event unconsumed, so the default action handling still takes
        // place.
        timeTransition.setOnEditorActionListener((v, actionId, event) -> {
            int colorBarPosition = colorSeekBar.getColor();
            float[] hsv = new float[3];
            Color.colorToHSV(colorBarPosition, hsv);
            int color = colorBarPosition & 0x00ffffff;
            finalDynamicOption.value = String.format("#%06X", color) + "|" + timeTransition.getText();
            finalDynamicOption.transform = "rgb:hsb";
            template.scheduleConfig.put(key, finalDynamicOption);
            return false;
        });
        return view;
    }

    /**
     * Adds the option control of one preset block. The template is found through getTemplateId,
     * and only the first entry of its config object is used: for a config like
     * {"level":{"type":"slider"}} the key is "level" and the type "slider". The block's saved
     * config supplies the default value, while each builder still prefers an entry already present
     * in scheduleConfig. An unknown type adds nothing.
     */
    private void addDynamicField(
            ScheduleFormData.ScriptTemplate selectedTemplateId,
            LinearLayout optionsContainer
    ) {
        ScheduleTemplate selectTemplate = getTemplate(getTemplateId(selectedTemplateId));
        if (selectTemplate != null) {
            JsonNode templateConfig = selectTemplate.config;
            if (templateConfig != null &&
                    templateConfig.elements().hasNext()) {
                JsonNode configOption = templateConfig.elements().next();
                // Without a type field no control is added for this template.
                if (configOption.get("type") != null) {

                    String confKey = templateConfig.fieldNames().next();
                    String confValue = "";
                    // Saved values come back from the JSON written by applyScriptTemplate, where
                    // every option became a plain key to text pair.
                    if (selectedTemplateId.config != null && selectedTemplateId.config.has(confKey))
                        confValue = selectedTemplateId.config.get(confKey).asText();
                    JsonNode confObj = templateConfig.elements().next();
                    String optionType = configOption.get("type").asText();

                    if (optionType.equals("select")) {

                        View optionsSelect = addOptionSelectComponent(optionsContainer, selectedTemplateId, confKey, confValue, confObj.get("options"));
                        optionsContainer.addView(optionsSelect);

                    } else if (optionType.equals("slider")) {

                        View optionsSlider = addSliderComponent(optionsContainer, selectedTemplateId, confKey, confValue);
                        optionsContainer.addView(optionsSlider);

                    } else if (optionType.equals("text")) {

                        View optionsTextInput = addTextInputComponent(optionsContainer, selectedTemplateId, confKey, confValue);
                        optionsContainer.addView(optionsTextInput);

                    } else if (optionType.startsWith("capture:")) {

                        // "capture:" has 8 characters, so the rest is the name of the parameter to
                        // watch: "capture:Foo.Bar" gives "Foo.Bar".
                        String captureName = optionType.substring(8);
                        View fieldCaptureComponent = addFieldCaptureComponent(optionsContainer, selectedTemplateId, captureName, confKey, confValue);
                        optionsContainer.addView(fieldCaptureComponent);

                    } else if (optionType.equals("color")) {

                        View colorInputComponent = addColorInputComponent(optionsContainer, selectedTemplateId, confKey, confValue);
                        optionsContainer.addView(colorInputComponent);

                    } else if (optionType.equals("program-select")) {

                        View optionsProgramSelect = addProgramSelectComponent(optionsContainer, selectedTemplateId, confKey, confValue);
                        optionsContainer.addView(optionsProgramSelect);

                    }
                }
            }
        }
        if (selectedTemplateId.config != null) {
        }
    }

    /**
     * Builds a multi-line text field that can be filled by capturing. Pressing the button installs
     * MainActivity's moduleUpdateListener, disables the field and button, shows a progress
     * indicator and an indefinite snackbar; the next update of the parameter named captureName
     * appends its value as a new line. The snackbar's Stop action, or a captured value, restores
     * the controls and removes the listener.
     */
    private View addFieldCaptureComponent(
            ViewGroup container,
            ScheduleFormData.ScriptTemplate template,
            String captureName,
            String key,
            String defValue
    ) {
        View view = getLayoutInflater().inflate(R.layout.scheduler_options_field_capture_control, container, false);
        TextInputEditText inputEditText = view.findViewById(R.id.text_input);
        CircularProgressIndicator progress = view.findViewById(R.id.progress_capture);
        MaterialButton button = view.findViewById(R.id.button_capture);
        button.setOnClickListener(v -> {

            MainActivity mainActivity = MainActivity.getInstance();
            // With no MainActivity instance the button does nothing.
            if (mainActivity != null) {

                Runnable stopCapture = () -> {
                    progress.setVisibility(View.GONE);
                    button.setEnabled(true);
                    inputEditText.setEnabled(true);
                    mainActivity.moduleUpdateListener = null;
                };

                Snackbar snackbar = Snackbar
                        .make(inputEditText, R.string.scheduler_template_tooltip_issue_remote_control_command, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.common_stop, btn -> stopCapture.run());

                mainActivity.moduleUpdateListener = (module, parameter) -> {

                    // Updates of other parameters are ignored and leave the listener in place.
                    if (!parameter.equals(captureName))
                        return;

                    // Cleared first, so one press captures at most one value.
                    mainActivity.moduleUpdateListener = null;

                    final String paramValue = module.getParameter(parameter).getValue();

                    // A value starting with FFFFFFFF is not appended.
                    if (paramValue.startsWith("FFFFFFFF"))
                        return;

                    // Appends the value and rebuilds the text without blank lines: "A", an empty
                    // line and "B" plus the value "C" become "A\nB\nC\n", with every line trimmed.
                    String captureText = inputEditText.getText() + "\n" + paramValue + "\n";
                    String[] captureLines = captureText.split("\n");
                    captureText = "";
                    for (String line : captureLines) {
                        line = line.trim();
                        if (!line.isEmpty()) {
                            captureText += line + "\n";
                        }
                    }

                    String finalCaptureText = captureText;
                    // View.post runs the block on the UI thread, where the text is set, the
                    // controls are restored and the snackbar is closed.
                    view.post(() -> {
                        inputEditText.setText(finalCaptureText);
                        stopCapture.run();
                        snackbar.dismiss();
                    });
                };

                progress.setVisibility(View.VISIBLE);
                button.setEnabled(false);
                inputEditText.setEnabled(false);
                snackbar.show();
            }

        });

        ScheduleFormData.ScriptTemplateOption dynamicOption = new ScheduleFormData.ScriptTemplateOption();
        if (!template.scheduleConfig.containsKey(key)) {
            dynamicOption.id = key;
            dynamicOption.value = defValue;
            // multiline:array makes renderActionScript emit the lines as a quoted JavaScript
            // array.
            dynamicOption.transform = "multiline:array";
            template.scheduleConfig.put(key, dynamicOption);
        } else {
            defValue = template.scheduleConfig.get(key).value;
        }

        // The text is set before the watcher is added, so loading the default does not write it
        // back; after that each change stores the whole text under the key.
        inputEditText.setText(defValue);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                dynamicOption.value = String.valueOf(charSequence);
                template.scheduleConfig.put(key, dynamicOption);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        inputEditText.addTextChangedListener(textWatcher);

        return view;
    }

    /**
     * Builds a spinner from the template's options array. Each element with an id becomes an
     * option labelled by the string resource named scheduler_template_select_options_ plus the id,
     * or by its value when no such resource exists. Each option records its position in index,
     * which is how a stored choice is shown again through setSelection.
     */
    private View addOptionSelectComponent(
            ViewGroup container,
            ScheduleFormData.ScriptTemplate template,
            String key,
            String defValue,
            JsonNode optionsNode
    ) {
        View view = getLayoutInflater().inflate(R.layout.scheduler_options_select_control, container, false);
        AppCompatSpinner spinner = view.findViewById(R.id.options_spinner);
        ArrayAdapter<ScheduleFormData.ScriptTemplateOption> selectOptionsAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item);

        selectOptionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(selectOptionsAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                ScheduleFormData.ScriptTemplateOption selectedOption = selectOptionsAdapter.getItem(position);
                template.scheduleConfig.put(key, selectedOption);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // When no choice is stored yet, the option whose value equals defValue is stored; e.g.
        // defValue "on" picks the element whose value is "on". Elements without an id are skipped
        // and take no index.
        int index = 0;
        if (optionsNode != null && optionsNode.elements().hasNext()) {
            for (Iterator<JsonNode> it = optionsNode.elements(); it.hasNext(); ) {
                JsonNode confObj = it.next();
                if (confObj.has("id")) {
                    String optionKey = confObj.get("id").asText();
                    String optionId = confObj.get("value").asText();
                    String optionLabel = getStringByName("scheduler_template_select_options_" + optionKey);
                    if (optionLabel.isEmpty()) {
                        optionLabel = optionId;
                    }
                    ScheduleFormData.ScriptTemplateOption templateOption = new ScheduleFormData.ScriptTemplateOption();
                    templateOption.index = index++;
                    templateOption.id = optionKey;
                    templateOption.value = optionId;
                    templateOption.label = optionLabel;
                    selectOptionsAdapter.add(templateOption);
                    if (!template.scheduleConfig.containsKey(key) && optionId.equals(defValue)) {
                        template.scheduleConfig.put(key, templateOption);
                    }
                }
            }
        }

        // A stored choice, whether loaded earlier or just matched, decides the initial position;
        // with none the spinner keeps its first entry.
        ScheduleFormData.ScriptTemplateOption selectedOption = template.scheduleConfig.get(key);
        if (selectedOption != null) {
            spinner.setSelection(selectedOption.index);
        }

        return view;
    }

    /**
     * Builds a spinner of the connector's runnable program modules, each stored with its address
     * as id and value and labelled by its name, or by its address when the name is empty. A
     * separate text field is kept under the fixed key "options" of the same scheduleConfig,
     * whatever the key of the spinner.
     */
    private View addProgramSelectComponent(
            ViewGroup container,
            ScheduleFormData.ScriptTemplate template,
            String key,
            String defValue
    ) {
        View view = getLayoutInflater().inflate(R.layout.scheduler_options_program_select_control, container, false);
        AppCompatSpinner spinner = view.findViewById(R.id.options_spinner);
        ScheduleFormData.ScriptTemplateOption listFilter;
        // The "options" entry is created with an empty value on first use, so the text field
        // always has an option to write into.
        if (template.scheduleConfig.get("options") != null) {
            listFilter = template.scheduleConfig.get("options");
        } else {
            listFilter = new ScheduleFormData.ScriptTemplateOption();
            listFilter.id = "options";
            listFilter.value = "";
            template.scheduleConfig.put("options", listFilter);
        }

        TextInputEditText textInput = view.findViewById(R.id.text_input);
        textInput.setText(listFilter.value);
        ScheduleFormData.ScriptTemplateOption finalListFilter = listFilter;
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalListFilter.value = String.valueOf(charSequence);
                template.scheduleConfig.put("options", finalListFilter);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        textInput.addTextChangedListener(textWatcher);

        ArrayList<Module> moduleList = new ArrayList<>();
        // Null entries and modules rejected by Module.isRunnableProgram are left out; the index
        // numbers below follow this filtered order.
        for (Module m : module.getConnector().getModules()) {
            if (m != null && Module.isRunnableProgram(m))
                moduleList.add(m);
        }

        ArrayAdapter<ScheduleFormData.ScriptTemplateOption> selectOptionsAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item);
        selectOptionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(selectOptionsAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                ScheduleFormData.ScriptTemplateOption selectedOption = selectOptionsAdapter.getItem(position);
                template.scheduleConfig.put(key, selectedOption);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        int index = 0;
        for (Module m : moduleList) {
            String moduleLabel = m.Name.isEmpty() ? m.Address : m.Name;
            ScheduleFormData.ScriptTemplateOption templateOption = new ScheduleFormData.ScriptTemplateOption();
            templateOption.index = index++;
            templateOption.id = m.Address;
            templateOption.value = m.Address;
            templateOption.label = moduleLabel;
            selectOptionsAdapter.add(templateOption);
            // Matching on the address selects a saved program again as long as a module with that
            // address is still listed.
            if (!template.scheduleConfig.containsKey(key) && m.Address.equals(defValue)) {
                template.scheduleConfig.put(key, templateOption);
            }
        }

        ScheduleFormData.ScriptTemplateOption selectedOption = template.scheduleConfig.get(key);
        if (selectedOption != null) {
            spinner.setSelection(selectedOption.index);
        }

        return view;
    }

    /**
     * Builds a slider from 0 to 100 in steps of 1 and keeps its value as text in scheduleConfig
     * under key.
     */
    private View addSliderComponent(
            ViewGroup container,
            ScheduleFormData.ScriptTemplate template,
            String key,
            String defValue) {
        View view = getLayoutInflater().inflate(R.layout.scheduler_options_slider_control, container, false);
        Slider slider = view.findViewById(R.id.options_slider);
        slider.setStepSize(1f);
        slider.setValueFrom(0f);
        slider.setValueTo(100f);

        ScheduleFormData.ScriptTemplateOption dynamicOption = new ScheduleFormData.ScriptTemplateOption();
        if (!template.scheduleConfig.containsKey(key)) {
            dynamicOption.id = key;
            dynamicOption.value = defValue;
            template.scheduleConfig.put(key, dynamicOption);
        } else {
            defValue = template.scheduleConfig.get(key).value;
        }

        // The text is parsed as a double and truncated, so "42.7" becomes 42. An empty or
        // non-numeric text only prints a stack trace and leaves the slider at its start value.
        try {
            slider.setValue((int) Double.parseDouble(defValue));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ScheduleFormData.ScriptTemplateOption finalDynamicOption = dynamicOption;
        slider.addOnChangeListener(new ScheduleTemplateListener(finalDynamicOption, template, key));
        return view;
    }

    // Called by the slider change listener to store the new value
    public static void applySliderValue(
            ScheduleFormData.ScriptTemplateOption dynamicOption,
            ScheduleFormData.ScriptTemplate template,
            String key,
            Slider slider,
            float value,
            boolean fromUser
    ) {
        // The float is stored through String.valueOf, so 42f becomes "42.0"; addSliderComponent
        // reads it back through Double.parseDouble as 42, and renderActionScript substitutes
        // "42.0" unchanged.
        dynamicOption.value = String.valueOf(value);
        template.scheduleConfig.put(key, dynamicOption);
    }

    /**
     * Builds a text option whose whole text is stored under key on every change; like the other
     * builders it prefers a value already in scheduleConfig over defValue.
     */
    private View addTextInputComponent(
            ViewGroup container,
            ScheduleFormData.ScriptTemplate template,
            String key,
            String defValue) {
        View view = getLayoutInflater().inflate(R.layout.scheduler_options_text_control, container, false);
        TextInputEditText inputEditText = view.findViewById(R.id.text_input);
        ScheduleFormData.ScriptTemplateOption dynamicOption = new ScheduleFormData.ScriptTemplateOption();
        if (!template.scheduleConfig.containsKey(key)) {
            dynamicOption.id = key;
            dynamicOption.value = defValue;
            template.scheduleConfig.put(key, dynamicOption);
        } else {
            defValue = template.scheduleConfig.get(key).value;
        }

        // Filled before the watcher is attached, so the initial text is not stored a second time.
        inputEditText.setText(defValue);
        ScheduleFormData.ScriptTemplateOption finalDynamicOption = dynamicOption;
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalDynamicOption.value = String.valueOf(charSequence);
                template.scheduleConfig.put(key, finalDynamicOption);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        inputEditText.addTextChangedListener(textWatcher);
        return view;
    }

    /**
     * Flattens one block's option objects into key to text pairs, e.g. level with value "42.0"
     * becomes {"level":"42.0"}, and stores that tree as the block's config together with its id
     * and enabled flag. Index, label and transform are not kept, which is why addDynamicField
     * reads saved config entries with asText.
     */
    private void applyScriptTemplate(
            ScheduleFormData.ScriptTemplate scheduleForm,
            ScheduleFormData.ScriptTemplate scriptFormValues
    ) {
        Map<String, String> keyValueMap = new HashMap<>();
        HashMap<String, ScheduleFormData.ScriptTemplateOption> config = scriptFormValues.scheduleConfig;
        for (String key : config.keySet()) {
            ScheduleFormData.ScriptTemplateOption templateOption = config.get(key);
            // Entries mapped to null are skipped rather than written as JSON null.
            if (templateOption != null)
                keyValueMap.put(key, templateOption.value);
        }
        ObjectMapper objectMapper = new ObjectMapper();
        // If serialization throws, none of id, enabled or config is assigned and the block keeps
        // its defaults.
        try {
            JsonNode jsonTree = objectMapper.valueToTree(keyValueMap);
            String json = objectMapper.writeValueAsString(jsonTree);
            scheduleForm.id = scriptFormValues.id;
            scheduleForm.enabled = scriptFormValues.enabled;
            scheduleForm.config = jsonTree;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes a fresh ScheduleItem built from the widgets' current state. It also copies the
     * checked day, weekday and month lists back into scheduleItemFormData, because the toggle
     * buttons themselves never update it; buildCron reads those lists, so it has to run after this
     * method.
     */
    private String generateJsonConfig() {

        ScheduleFormData.ScheduleItem newSchedule = new ScheduleFormData.ScheduleItem();
        // Spinner positions are stored 1-based: position 0 becomes itemType 1.
        newSchedule.itemType = scheduleModeSpinner.getSelectedItemPosition() + 1;

        newSchedule.time.addAll(scheduleItemFormData.time);

        newSchedule.occur_dayom_type = occursDaysModeSpinner.getSelectedItemPosition() + 1;
        // Days of the month are stored 1-based, so the button at index 10 becomes "11".
        for (int f = 0; f < 31; f++) {
            MaterialButton flexItemAt = (MaterialButton) daysContainer.getFlexItemAt(f);
            if (flexItemAt.isChecked()) {
                newSchedule.occur_dayom_sel.add(String.valueOf(f + 1));
            }
        }
        scheduleItemFormData.occur_dayom_sel = newSchedule.occur_dayom_sel;

        // Weekdays are stored by button index, 0 to 6. The buttons are labelled from Calendar's
        // Sunday onward, so "0" is Sunday and "6" Saturday, and buildCron puts these numbers into
        // the day-of-week field.
        for (int f = 0; f < 7; f++) {
            MaterialButton flexItemAt = (MaterialButton) dowContainer.getFlexItemAt(f);
            if (flexItemAt.isChecked()) {
                newSchedule.occur_dayow_sel.add(String.valueOf(f));
            }
        }
        scheduleItemFormData.occur_dayow_sel = newSchedule.occur_dayow_sel;

        newSchedule.occur_month_type = occursMonthsModeSpinner.getSelectedItemPosition() + 1;
        // Months are stored 1-based: the button at index 0, labelled with January, becomes "1".
        for (int f = 0; f < 12; f++) {
            MaterialButton flexItemAt = (MaterialButton) monthsContainer.getFlexItemAt(f);
            if (flexItemAt.isChecked()) {
                newSchedule.occur_month_sel.add(String.valueOf(f + 1));
            }
        }
        scheduleItemFormData.occur_month_sel = newSchedule.occur_month_sel;

        // A new empty template is always written; the preset blocks are copied into it only when
        // the form data has a template.
        newSchedule.action.template = new ScheduleFormData.Template();
        // Position 0 of the action spinner is template mode, any other position script mode.
        newSchedule.action.type = actionTypeSpinner.getSelectedItemPosition() == 0 ? "template" : "script";

        if (scheduleItemFormData.action.template != null) {

            applyScriptTemplate(newSchedule.action.template.forEach, scheduleItemFormData.action.template.forEach);
            applyScriptTemplate(newSchedule.action.template.forStart, scheduleItemFormData.action.template.forStart);
            applyScriptTemplate(newSchedule.action.template.forEnd, scheduleItemFormData.action.template.forEnd);

        }

        // The dates stay the "yyyy-MM-dd" strings written by the date range picker.
        newSchedule.from = scheduleItemFormData.from;
        newSchedule.to =  scheduleItemFormData.to;

        // On a serialization error null is returned, and the OK handler stores that null as
        // schedule.Data.
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(newSchedule);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Looks a string resource up by its name at run time. getIdentifier returns 0 for an unknown
     * name, which yields "" so callers fall back to a raw id or value.
     */
    private String getStringByName(String name) {
        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(name, "string", packageName);
        return resId > 0 ? getString(resId) : "";
    }

    /**
     * Linear search by id. The found template's position field is set to its index in templates,
     * which callers pass to setSelection; null is returned when no id matches.
     */
    private ScheduleTemplate getTemplate(String id) {
        ScheduleTemplate template = null;
        for (int i = 0, templatesSize = templates.size(); i < templatesSize; i++) {
            ScheduleTemplate tplt = templates.get(i);
            if (tplt.id.equals(id)) {
                template = tplt;
                template.position = i;
                break;
            }
        }
        return template;
    }

    /**
     * Uses the block's id; when the id is empty but a script file name exists, one is derived from
     * the name: "light-on.js" becomes "light_on" and "a.b.js" becomes "a_b". With neither, "" is
     * returned.
     */
    private String getTemplateId(ScheduleFormData.ScriptTemplate selectedTemplateId) {
        String selectedTemplateIdValue = selectedTemplateId.id;
        String selectedTemplateScript = selectedTemplateId.script;
        if (selectedTemplateScript != null && !selectedTemplateScript.isEmpty() && (selectedTemplateIdValue == null || selectedTemplateIdValue.isEmpty())) {
            // derive the id from the script file name
            selectedTemplateIdValue = selectedTemplateScript.replace(".js", "").replace(".", "_").replace("-", "_");
        }
        return selectedTemplateIdValue != null ? selectedTemplateIdValue : "";
    }

    /**
     * Formats the date without the year in the device's date style. A null date, which parseDate
     * returns for unreadable text, throws inside the try and gives "?".
     */
    private String formatShortDate(Date date) {
        String dateString = "";
        try {
            dateString = DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        } catch (Exception e) {
            dateString = "?";
        }
        return dateString;
    }


    /**
     * DialogFragment builds the dialog before it asks for the content view, so rootView is the
     * layout onCreateDialog inflated. On recreation the saved module is swapped for the manager's
     * instance with the same provider id, domain and address.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Module argModule = (Module) savedInstanceState.getSerializable("module");
            module = HomeGenieManager.getInstance().getModule(argModule.getProviderId(), argModule.Domain, argModule.Address);
        }
        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The dialog closes on OK at once; in script mode the fragment goes when the page answers.
        if (!awaitingScript) super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreateDialog and onCreateView when the dialog is recreated.
        outState.putSerializable("module", module);
        outState.putSerializable("schedule", schedule);
        outState.putSerializable("templates", templates);
        outState.putSerializable("schedules", scheduleList);
    }

    /**
     * super.onStart shows the dialog, which creates the AlertDialog buttons, so the positive
     * button is looked up only after it. A new schedule without a name starts with OK disabled and
     * the name field focused; the name watcher enables OK once a valid name is typed.
     */
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (schedule.Name == null || schedule.Name.isEmpty()) {
            dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
            textInputName.requestFocus();
        }
    }

    /**
     * Builds the whole form. Saved state restores schedule, templates and the schedule list;
     * otherwise they come from setData. Widgets are wired, the WebView editor is set up, the form
     * is filled from schedule.Data, and an AlertDialog with the layout as its view is returned.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            schedule = (Schedule) savedInstanceState.getSerializable("schedule");
            templates = (ArrayList<ModuleScheduleFragment.ScheduleTemplate>) savedInstanceState.getSerializable("templates");
            scheduleList = (ArrayList<Schedule>) savedInstanceState.getSerializable("schedules");
        }

        rootView = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.fragment_module_schedule_edit, null);

        textInputName = rootView.findViewById(R.id.edit_text_name);
        // Only a schedule without a name can be named; an existing schedule's name field is
        // disabled, and the watcher below then skips every check.
        textInputName.setEnabled(schedule.Name == null || schedule.Name.isEmpty());

        textInputName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // getDialog() is still null while onCreateDialog runs, for instance during the
                // setText call below, hence the null checks around the OK button; onStart disables
                // OK for that case.
                if (!textInputName.isEnabled()) return;
                String name = String.valueOf(s);
                AlertDialog alertDialog = (AlertDialog) getDialog();
                // Compared ignoring case: with an existing "Lights", typing "lights" disables OK
                // and shows the duplicate error. This check comes first, so a duplicate is
                // reported even when its format is valid.
                for (Schedule schedule : scheduleList) {
                    if (schedule.Name.equalsIgnoreCase(name)) {
                        if (alertDialog != null) {
                            alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                        textInputName.setError(getString(R.string.schedule_event_already_exits));
                        return;
                    }
                }

                // word characters, optionally separated by up to three dots
                Pattern correctNamePattern = Pattern.compile("^\\w+(\\.\\w+){0,3}$");
                // Examples: "wake.up" and "a.b.c.d" match, while "a.b.c.d.e" has four dots and
                // "wake up" contains a space, so both fail.
                Matcher matcher = correctNamePattern.matcher(name);

                if (!matcher.matches()) {
                    if (alertDialog != null) {
                        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    // A trailing dot gets its own message; an empty name shows no error here, and
                    // OK stays disabled.
                    if (name.endsWith(".")) {
                        textInputName.setError(getString(R.string.schedule_name_field_must_not_end_with_dot));
                    } else if (!name.isEmpty()) {
                        textInputName.setError(getString(R.string.schedule_name_field_can_only_contain));
                    }
                } else {
                    if (name.length() > 0) {
                        if (alertDialog != null) {
                            alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                        textInputName.setError(null);
                    } else {
                        if (alertDialog != null) {
                            alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                        textInputName.setError(getString(R.string.common_this_field_is_required));
                    }
                }
            }
        });

        // Setting the name runs the watcher once; for an existing schedule the field is disabled,
        // so nothing is checked.
        textInputName.setText(schedule.Name);

        textInputDescription = rootView.findViewById(R.id.edit_text_description);
        textInputDescription.setText(schedule.Description);

        dateFromLabel = rootView.findViewById(R.id.date_interval_from);
        dateToLabel = rootView.findViewById(R.id.date_interval_to);

        LinearLayout dateIntervalEditContainer = rootView.findViewById(R.id.date_interval_edit_container);
        // Tapping the date range row opens the range picker, which writes from and to into the
        // form data.
        dateIntervalEditContainer.setOnClickListener(view -> showDateIntervalPicker());

        EditText cronExpressionEditText = rootView.findViewById(R.id.cron_expression_edit_text);
        // Shows the stored expression; the OK handler reads this field back only when the schedule
        // mode is neither of the first two.
        cronExpressionEditText.setText(schedule.CronExpression);

        scheduledTime = Calendar.getInstance();
        addTimeButton = rootView.findViewById(R.id.add_time_button);
        // The add menu offers an exact time, stored as a single HH:mm entry, or a slot, asked for
        // with two pickers in turn. Each new entry is appended to the form's time list and the
        // list is sorted again.
        addTimeButton.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(MainActivity.getInstance(), addTimeButton);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_schedule_add_time, popup.getMenu());
            popup.setGravity(Gravity.START | Gravity.END);
            popup.setForceShowIcon(true);
            popup.setOnMenuItemClickListener(menuItem -> {
                scheduledTime = Calendar.getInstance();
                // "HH:mm" is 24-hour with two digits, e.g. 7:05 pm becomes "19:05", the
                // fixed-width form that getTimeCron slices by position.
                @SuppressLint("SimpleDateFormat") DateFormat sdf = new SimpleDateFormat("HH:mm");
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_add_exact) {
                    pickTime(getString(R.string.schedule_add_exact_time), scheduledTime, view1 -> {
                        String hhmm = sdf.format(this.scheduledTime.getTime());
                        scheduleItemFormData.time.add(new ScheduleFormData.Time(hhmm));
                        sortTimeEntries();
                    });

                } else if (itemId == R.id.add_time_slot) {
                    pickTime(getString(R.string.schedule_start_time), scheduledTime, view1 -> {
                        String hhmmStart = sdf.format(this.scheduledTime.getTime());
                        // scheduledTime still holds the start time chosen a moment ago, so the end
                        // picker opens at it.
                        pickTime(getString(R.string.schedule_end_time), scheduledTime, view2 -> {
                            String hhmmEnded = sdf.format(this.scheduledTime.getTime());
                            scheduleItemFormData.time.add(new ScheduleFormData.Time(hhmmStart, hhmmEnded));
                            sortTimeEntries();
                        });

                    });
                }
                return true;
            });
            MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
            popup.show();

        });

        timeOccurrencesRecyclerView = rootView.findViewById(R.id.time_occurrences_list);
        timeOccurrencesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        occursDaysModeSpinner = rootView.findViewById(R.id.occurs_days_mode_spinner);
        ArrayAdapter<CharSequence> occursDaysModeAdapter = ArrayAdapter.createFromResource(rootView.getContext(),
                R.array.schedule_days_repeat_array, android.R.layout.simple_spinner_item);
        occursDaysModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        occursDaysModeSpinner.setAdapter(occursDaysModeAdapter);
        // Position 0 means every day and hides both button groups, 1 shows the 31 day-of-month
        // buttons, 2 the weekday buttons; the type is stored 1-based for buildCron.
        occursDaysModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                daysContainer.setVisibility(View.GONE);
                dowContainer.setVisibility(View.GONE);
                if (i == 1)
                    daysContainer.setVisibility(View.VISIBLE);
                else if (i == 2)
                    dowContainer.setVisibility(View.VISIBLE);

                scheduleItemFormData.occur_dayom_type = i + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        occursMonthsModeSpinner = rootView.findViewById(R.id.occurs_months_mode_spinner);
        ArrayAdapter<CharSequence> occursMonthsModeAdapter = ArrayAdapter.createFromResource(rootView.getContext(),
                R.array.schedule_months_repeat_array, android.R.layout.simple_spinner_item);
        occursMonthsModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        occursMonthsModeSpinner.setAdapter(occursMonthsModeAdapter);
        occursMonthsModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only position 1, selected months, shows the month buttons.
                monthsContainer.setVisibility(i == 1 ? View.VISIBLE : View.GONE);
                scheduleItemFormData.occur_month_type = i + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // getShortWeekdays is indexed by Calendar's day constants, 1 for Sunday through 7 for
        // Saturday, with an empty element 0, so labels start at index 1 and the button index is
        // one lower.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        dowContainer = rootView.findViewById(R.id.occurs_days_of_week_select);
        for (int wd = 1; wd <= 7; wd++) {
            MaterialButton flexItemAt = (MaterialButton) dowContainer.getFlexItemAt(wd - 1);
            flexItemAt.setText(weekdays[wd]);
            flexItemAt.setCheckable(true);
            flexItemAt.setOnClickListener(view -> flexItemAt.setChecked(flexItemAt.isChecked()));
        }
        dowContainer.setVisibility(View.GONE);

        daysContainer = rootView.findViewById(R.id.occurs_days_select);
        for (int d = 0; d < 31; d++) {
            MaterialButton flexItemAt = (MaterialButton) daysContainer.getFlexItemAt(d);
            flexItemAt.setCheckable(true);
            flexItemAt.setOnClickListener(view -> flexItemAt.setChecked(flexItemAt.isChecked()));
        }
        daysContainer.setVisibility(View.GONE);

        // getShortMonths starts at index 0 with January; only the first twelve entries are used.
        String[] months = new DateFormatSymbols().getShortMonths();
        monthsContainer = rootView.findViewById(R.id.occurs_months_select);
        for (int d = 0; d < 12; d++) {
            MaterialButton flexItemAt = (MaterialButton) monthsContainer.getFlexItemAt(d);
            flexItemAt.setText(months[d]);
            flexItemAt.setCheckable(true);
            flexItemAt.setOnClickListener(view -> flexItemAt.setChecked(flexItemAt.isChecked()));
        }
        monthsContainer.setVisibility(View.GONE);

        scheduleModeSpinner = rootView.findViewById(R.id.schedule_mode_spinner);
        ArrayAdapter<CharSequence> scheduleModeAdapter = ArrayAdapter.createFromResource(rootView.getContext(),
                R.array.schedule_mode_array, android.R.layout.simple_spinner_item);
        scheduleModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scheduleModeSpinner.setAdapter(scheduleModeAdapter);
        scheduleModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                scheduleItemFormData.itemType = i + 1;
                if (scheduleItemFormData.itemType == ScheduleEventType.Standard) {
                    rootView.findViewById(R.id.date_interval_container).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cron_expression_schedule_container).setVisibility(View.GONE);
                    rootView.findViewById(R.id.standard_schedule_container).setVisibility(View.VISIBLE);
                } else if (scheduleItemFormData.itemType == ScheduleEventType.Range) {
                    if (scheduleItemFormData.from != null)
                        dateFromLabel.setText(formatShortDate(parseDate(scheduleItemFormData.from)));
                    else
                        dateFromLabel.setText("--");
                    if (scheduleItemFormData.to != null)
                        dateToLabel.setText(formatShortDate(parseDate(scheduleItemFormData.to)));
                    else
                        dateToLabel.setText("--");
                    rootView.findViewById(R.id.cron_expression_schedule_container).setVisibility(View.GONE);
                    rootView.findViewById(R.id.standard_schedule_container).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.date_interval_container).setVisibility(View.VISIBLE);
                } else if (scheduleItemFormData.itemType == ScheduleEventType.Cron) {
                    rootView.findViewById(R.id.date_interval_container).setVisibility(View.GONE);
                    rootView.findViewById(R.id.standard_schedule_container).setVisibility(View.GONE);
                    if (schedule.CronExpression.isEmpty())
                        cronExpressionEditText.setText("*/15 * * * *");
                    rootView.findViewById(R.id.cron_expression_schedule_container).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        actionTypeSpinner = rootView.findViewById(R.id.action_type_spinner);
        ArrayAdapter<CharSequence> actionTypeModeAdapter = ArrayAdapter.createFromResource(rootView.getContext(),
                R.array.schedule_action_types_array, android.R.layout.simple_spinner_item);
        actionTypeModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionTypeSpinner.setAdapter(actionTypeModeAdapter);

        // One adapter serves all three preset spinners. Labels come from resources named
        // scheduler_template_ plus the id, else the id itself, and are added in the order of
        // templates, so a spinner position equals the template's index.
        ArrayAdapter<String> templatesAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_bold_layout);
        for (ScheduleTemplate templ : templates) {
            String templateLabel = templ.id;
            String templateLabelLocalized = getStringByName("scheduler_template_" + templ.id);
            if (!templateLabelLocalized.isEmpty()) {
                templateLabel = templateLabelLocalized;
            }
            templatesAdapter.add(templateLabel);
        }
        templatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        onEveryOccurrCheckbox = rootView.findViewById(R.id.preset_action_every_occurrence_checkbox);
        atStartOccurrCheckbox = rootView.findViewById(R.id.preset_action_occurrence_start_checkbox);
        atEndOccurrCheckbox = rootView.findViewById(R.id.preset_action_occurrence_end_checkbox);

        onEveryOccurrSpinner = rootView.findViewById(R.id.preset_1_script);
        onEveryOccurrSpinner.setAdapter(templatesAdapter);

        atStartOccurrSpinner = rootView.findViewById(R.id.preset_2_script);
        atStartOccurrSpinner.setAdapter(templatesAdapter);

        atEndOccurrSpinner = rootView.findViewById(R.id.preset_3_script);
        atEndOccurrSpinner.setAdapter(templatesAdapter);

        // Editor Web View
        WebEditorInterface templateWebInterface = new WebEditorInterface(getContext());
        // With JavaScript enabled and the bridge registered as "program", the editor page reaches
        // getProgramText, setProgramText and getClipboard through that name.
        webEditorView = rootView.findViewById(R.id.script_editor_container);
        webEditorView.getSettings().setJavaScriptEnabled(true);
        webEditorView.addJavascriptInterface(templateWebInterface, "program");
        webEditorView.loadUrl(EDITOR_START_PAGE_URL);
        webEditorView.setNestedScrollingEnabled(true);
        // EOF - Editor Web View

        if (!schedule.Data.isEmpty()) {
            // Saved data goes through loadJsonConfig, while a new schedule's defaults go straight
            // to refreshScheduleData; the first refresh also schedules the attachment of the
            // refresh listeners.
            loadJsonConfig(schedule.Data);
        } else {
            refreshScheduleData(scheduleItemFormData);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.module_schedule)
                .setPositiveButton(R.string.common_ok, (dialogInterface, i) -> {
                    schedule.Name = String.valueOf(textInputName.getText());
                    schedule.Description = String.valueOf(textInputDescription.getText());
                    // Order matters: generateJsonConfig copies the checked days, weekdays and
                    // months into scheduleItemFormData, and buildCron reads them from there, so
                    // Data must be produced before CronExpression.
                    schedule.Data = generateJsonConfig();
                    int selectedScheduleMode = scheduleModeSpinner.getSelectedItemPosition();
                    // Positions 0 and 1, standard and range, get an expression built from the
                    // form; any other mode keeps what was typed in the cron field.
                    if (selectedScheduleMode == 0 || selectedScheduleMode == 1) {
                        schedule.CronExpression = buildCron();
                    } else {
                        schedule.CronExpression = cronExpressionEditText.getText().toString();
                    }
                    if (actionTypeSpinner.getSelectedItemPosition() == 1) {
                        // Runs the page's setProgramText(). The bridge method of that name stores
                        // whatever the page passes into schedule.Script, and that call does not
                        // complete before this handler returns: the fragment is removed once it has.
                        awaitingScript = true;
                        // The callback's result value is not used. dismissAllowingStateLoss does
                        // not throw when the answer arrives after the fragment state has been
                        // saved.
                        webEditorView.evaluateJavascript(EDITOR_SET_PROGRAM_TEXT, value -> {
                            awaitingScript = false;
                            dismissAllowingStateLoss();
                        });
                    } else {
                        // In template mode the script is rendered from the preset blocks straight
                        // away.
                        renderScheduleScript(scheduleItemFormData.action.template);
                    }
                    // In script mode this is set before the page answers.
                    confirmed = true;
                })
                .setNegativeButton(R.string.common_cancel, (dialogInterface, i) -> {

                });
        builder.setView(rootView);
        return builder.create();
    }

    /**
     * Builds the composite expression from the form. A minute-hour-day-month-weekday part holds
     * the day and month choices, a range part the dates, and a time part the chosen times; each
     * part is a list of parenthesised cron lines joined by " : ", and the parts are joined by " ;
     * ". Example: days 1 and 15 of every month at 08:30 give "(* * 1,15 * *) ; [ (30 8 * * *) ]".
     */
    private String buildCron() {

        // Every day keeps both day fields at *; selected days fill only the day-of-month field and
        // selected weekdays only the day-of-week field, each as a comma list such as "1,15" or
        // "1,3,5". An empty selection leaves the field at *.
        String dom = "";
        String dow = "";
        String moy = "";

        String rangeCron = "";
        String timeCron = "";

        // Occurs Every/Selected Days
        if (scheduleItemFormData.occur_dayom_type == ScheduleOccurrenceType.EveryDay) {
            dom = "*";
            dow = "*";

        } else if (scheduleItemFormData.occur_dayom_type == ScheduleOccurrenceType.SelectedDays) {
            String days = "";
            for (String day : scheduleItemFormData.occur_dayom_sel) {
                days = days + day + ",";
            }
            // remove last ‘,’
            dom = "*";
            dow = "*";
            if (!days.isEmpty()) dom = days.substring(0, days.length() - 1);

        } else if (scheduleItemFormData.occur_dayom_type == ScheduleOccurrenceType.SelectedDaysOfWeek) {
            String days = "";
            for (String day : scheduleItemFormData.occur_dayow_sel) {
                days = days + day + ",";
            }
            // remove last ‘,’
            dom = "*";
            dow = "*";
            if (!days.isEmpty()) dow = days.substring(0, days.length() - 1);
        }

        // Occurs Every/Selected Months
        if (scheduleItemFormData.occur_month_type == ScheduleOccurrenceType.EveryMonth) {
            moy = "*";

        } else if (scheduleItemFormData.occur_month_type == ScheduleOccurrenceType.SelectedMonths) {
            String months = "";
            for (String day : scheduleItemFormData.occur_month_sel) {
                months = months + day + ",";
            }
            // remove last ‘,’
            moy = "*";
            if (!months.equals("")) moy = months.substring(0, months.length() - 1);

        }

        // Minute and hour stay * here because times come from the separate time part. When every
        // field is * this part is dropped: every day of every month at 08:30 gives just "[ (30 8 *
        // * *) ]".
        String cron = "* * " + dom + " " + moy + " " + dow;
        if (cron.equals("* * * * *") || cron.equals("* " + "* * * * *")) {
            cron = "";
        }

        // Occurs on these times
        ArrayList<String> timeSlots = new ArrayList<>();
        // Each entry, exact time or slot, contributes one line from getTimeCron.
        if (!scheduleItemFormData.time.isEmpty()) {
            for (ScheduleFormData.Time timeSlot : scheduleItemFormData.time) {
                if (!timeSlot.start.equals(timeSlot.end)) {
                    timeSlots.addAll(getTimeCron(timeSlot.start, timeSlot.end));
                } else {
                    timeSlots.addAll(getTimeCron(timeSlot.start, timeSlot.end));
                }
            }
        }

        // Occurs between dates
        if (scheduleItemFormData.itemType == ScheduleEventType.Range) {
            // Only range schedules get a date part. Unset dates make parseDate return null and
            // setTime throw, which is caught and leaves the part empty. The trailing " : " is
            // three characters, hence the cut of 3; 10 to 20 March gives "[ (* * 10-20 3 *) ]".
            try {
                Calendar dateFrom = Calendar.getInstance();
                dateFrom.setTime(parseDate(scheduleItemFormData.from));
                Calendar dateTo = Calendar.getInstance();
                dateTo.setTime(parseDate(scheduleItemFormData.to));
                ArrayList<String> monthsCron = getMonthCron(dateFrom, dateTo);
                for (String dates : monthsCron) {
                    rangeCron += "(" + dates + ") : ";
                }
                rangeCron = rangeCron.substring(0, rangeCron.length() - 3);
                rangeCron = "[ " + rangeCron + " ]";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (String timeLine : timeSlots) {
            timeCron += "(" + timeLine + ") : ";
        }
        // A length above 2 means at least one entry ended with " : ", which is cut off.
        if (timeCron.length() > 2) {
            timeCron = timeCron.substring(0, timeCron.length() - 3);
        }

        // With a day or month part the result is "(days) ; [range] ; [ (times) ]" with absent
        // parts left out; without it the range and time parts are joined, and an every-day form
        // with no dates and no times yields "".
        if (!cron.isEmpty()) {
            cron = "(" + cron + ")" + (rangeCron.isEmpty() ? "" : (" ; " + rangeCron)) + (timeCron.isEmpty() ? "" : (" ; [ " + timeCron + " ]"));
        } else {
            cron = (rangeCron.isEmpty() ? "" : rangeCron) + (timeCron.isEmpty() ? "" : ((rangeCron.isEmpty() ? "" : " ; ") + "[ " + timeCron + " ]"));
        }
        return cron;
    }

    /**
     * Splits a date range into cron lines with minute, hour and weekday at *. Within one month, 10
     * to 20 March gives "* * 10-20 3 *". Otherwise the start month runs from its day to 31
     * whatever its length, the end month from 1 to its day, and the months between get one more
     * line: 10 March to 5 June of the same year gives "* * 10-31 3 *", "* * 1-5 6 *" and "* * *
     * 4-5 *".
     */
    public ArrayList<String> getMonthCron(Calendar dateFrom, Calendar dateTo) {
        ArrayList<String> datesList = new ArrayList<>();
        int fMonth = dateFrom.get(Calendar.MONTH) + 1;
        int fDay = dateFrom.get(Calendar.DAY_OF_MONTH);
        int tMonth = dateTo.get(Calendar.MONTH) + 1;
        int tDay = dateTo.get(Calendar.DAY_OF_MONTH);

        // This branch needs the end day not before the start day; equal days give a single day,
        // e.g. "* * 10 3 *".
        if (fMonth == tMonth && tDay >= fDay) { // same
            datesList.add("* * " + fDay + (fDay != tDay ? "-" + tDay : "") + " " + fMonth + " *");
        } else {
            // Day 31 at the start and day 1 at the end drop the range dash: 31 January to 1
            // February gives "* * 31 1 *" and "* * 1 2 *", with no middle line because the months
            // are adjacent.
            datesList.add("* * " + fDay + (fDay != 31 ? "-31" : "") + " " + fMonth + " *");
            datesList.add("* * " + (tDay != 1 ? "1-" : "") + tDay + " " + tMonth + " *");
            if (dateFrom.get(Calendar.YEAR) == dateTo.get(Calendar.YEAR)) { // same year
                if ((fMonth > tMonth || (tMonth - fMonth) > 1) || (fMonth == tMonth && tDay < fDay)) {
                    // Calendar.MONTH is 0-based, so MONTH + 2 is the 1-based month after the start
                    // and the end's raw MONTH is the 1-based month before the end; a December
                    // start wraps to 1 and a January end to 12. From March to June this gives 4
                    // and 5, printed as "4-5", and a single month prints alone.
                    int i = dateFrom.get(Calendar.MONTH) + 2;
                    if (fMonth >= 12) {
                        i = 1;
                    }
                    int e = dateTo.get(Calendar.MONTH);
                    if (tMonth <= 1) {
                        e = 12;
                    }
                    datesList.add("* * * " + i + (i != e ? "-" + e : "") + " *");
                }
            } else if (dateFrom.get(Calendar.YEAR) < dateTo.get(Calendar.YEAR)) { // following year(s)
                // Across a year boundary the months between are listed one by one, wrapping after
                // December: 20 November to 10 February of the next year gives "* * * 12,1 *".
                // substring(1) drops the leading comma; December to January leaves nothing between
                // and adds no line, and an end month later than the start month adds no middle
                // line either.
                if (fMonth >= tMonth) {
                    StringBuilder monthList = new StringBuilder();
                    for (int i = dateFrom.get(Calendar.MONTH) + 2; i <= 12; i++) {
                        monthList.append(",");
                        monthList.append(i);
                    }
                    for (int i = 1; i < tMonth; i++) {
                        monthList.append(",");
                        monthList.append(i);
                    }
                    if (monthList.length() > 0) {
                        datesList.add("* * * " + monthList.substring(1) + " *");
                    }
                }
            }
        }
        return datesList;
    }


    /**
     * Turns an HH:mm pair into one cron line. The text is cut at fixed positions, so it must be
     * zero-padded like "08:05", which gives hour 8 and minute 5. Equal start and end give "5 8 * *
     * *"; a slot from 08:00 to 09:30 gives "(0 8 * * *) > (30 9 * * *)".
     */
    private ArrayList<String> getTimeCron(String timeFrom, String timeTo) {

        int hourFrom = Integer.parseInt(timeFrom.substring(0, 2));
        int minuteFrom = Integer.parseInt(timeFrom.substring(3, 5));
        int hourTo = Integer.parseInt(timeTo.substring(0, 2));
        int minuteTo = Integer.parseInt(timeTo.substring(3, 5));

        ArrayList<String> timesList = new ArrayList<>();

        String cronLine;
        if ((hourFrom + ":" + minuteFrom).equals(hourTo + ":" + minuteTo)) {
            cronLine = minuteFrom + " " + hourFrom + " * * *";
        } else {
            cronLine = "(" + minuteFrom + " " + hourFrom + " * * *" + ") > (" + minuteTo + " " + hourTo + " * * *)";
        }
        timesList.add(cronLine);

        return timesList;
    }

    // set data before build the dialog

    public void setData(
            Module module,
            Schedule schedule,
            ArrayList<ScheduleTemplate> templates,
            ArrayList<Schedule> allSchedulesList
    ) {
        // Stores the four references without copying; onCreateDialog reads them, and the OK
        // handler changes the given schedule object itself, so the caller sees the edits in the
        // instance it passed.
        this.schedule = schedule;
        this.module = module;
        this.templates = templates;
        this.scheduleList = allSchedulesList;
    }

    /**
     * Jackson returns null for the JSON text "null", which is replaced by a default item. On a
     * JsonProcessingException only the stack trace is printed: neither the form data nor the
     * widgets are refreshed.
     */
    private void loadJsonConfig(String jsonData) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            scheduleItemFormData = objectMapper.readValue(jsonData, ScheduleFormData.ScheduleItem.class);
            if (scheduleItemFormData == null) scheduleItemFormData = new ScheduleFormData.ScheduleItem();
            refreshScheduleData(scheduleItemFormData);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the skeleton's placeholders with the enabled blocks' rendered templates.
     * schedule.Script is replaced and the editor page reloaded only when something was filled, or
     * when there is no template at all, in which case the bare skeleton is stored; otherwise the
     * current script is kept. Placeholders of blocks left out stay as comment lines.
     */
    private void renderScheduleScript(ScheduleFormData.Template scheduleTemplate) {
        String finalScript = AutoGeneratedCode;
        if (scheduleTemplate != null) {
            finalScript = renderScriptBlock(scheduleTemplate.forEach, "//{each}//", finalScript);
            finalScript = renderScriptBlock(scheduleTemplate.forStart, "//{start}//", finalScript);
            finalScript = renderScriptBlock(scheduleTemplate.forEnd, "//{end}//", finalScript);
        }
        if (!finalScript.equals(AutoGeneratedCode) || scheduleTemplate == null) {
            schedule.Script = finalScript;
            webEditorView.loadUrl(EDITOR_START_PAGE_URL);
        }
    }

    /**
     * A block is rendered only when it is enabled, has options, and has an id that getTemplate
     * finds as it stands, without getTemplateId's file-name fallback; otherwise the input comes
     * back unchanged.
     */
    private String renderScriptBlock(ScheduleFormData.ScriptTemplate scriptTemplateBlock, String singlePlaceholder, String scriptInput) {
        String blockOutput = scriptInput;
        if (scriptTemplateBlock.enabled) {
            if (scriptTemplateBlock.scheduleConfig != null) {
                ScheduleTemplate template = getTemplate(scriptTemplateBlock.id);
                if (template != null) {
                    String actionScript = renderActionScript(template.script, scriptTemplateBlock.scheduleConfig);
                    blockOutput = blockOutput.replace(singlePlaceholder, actionScript);
                }
            }
        }
        return blockOutput;
    }

    /**
     * Replaces every $key$ in the template script with the option's value, converted by its
     * transform name. rgb:hsb turns "#FF0000|2" into "0.0,1.0,1.0,2": hue divided by 360,
     * saturation, brightness and the timing, which is "0.4" when there is no separator.
     * multiline:array turns lines into a quoted array, and any other value only gets its double
     * and single quotes backslash-escaped.
     */
    private String renderActionScript(String script, HashMap<String, ScheduleFormData.ScriptTemplateOption> scheduleConfig) {
        String newScript = script;
        for (String tag : scheduleConfig.keySet()) {
            ScheduleFormData.ScriptTemplateOption option = scheduleConfig.get(tag);
            if (option != null && option.value != null) {
                String value = option.value;
                if (option.transform != null && option.transform.equals("rgb:hsb") && !value.isEmpty()) {
                    String timing = "0.4";
                    String positionColor = value;

                    if (positionColor.indexOf("|") > 0) {
                        String[] colors = positionColor.split("\\|");
                        positionColor = colors[0];
                        try {
                            timing = colors[1];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Green, "#00FF00", has hue 120, which becomes 120/360 printed as
                    // "0.33333334".
                    final int color = Color.parseColor(positionColor);
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);
                    String h = String.valueOf(hsv[0] / 360).replace(',', '.');
                    String s = String.valueOf(hsv[1]).replace(',', '.');
                    String v = String.valueOf(hsv[2]).replace(',', '.');
                    value = String.format("%s,%s,%s,%s",
                            Uri.encode(h),
                            Uri.encode(s),
                            Uri.encode(v),
                            Uri.encode(timing)
                    );
                }
                else if (option.transform != null && option.transform.equals("multiline:array")) {
                    // Each non-blank line is trimmed, its single quotes escaped, and put in single
                    // quotes on its own indented line, separated by commas: lines A, a blank one
                    // and B give "[", "    'A',", "    'B'" and "  ]". An empty value gives "["
                    // and "  ]" on two lines.
                    String[] lines = value.split("\n");
                    String lineArr = "[";
                    boolean first = true;
                    for (String line : lines) {
                        line = line.trim().replace("'", "\\'");
                        if (!line.isEmpty()) {
                            if (!first) {
                                lineArr += ",";
                            } else {
                                first = false;
                            }
                            lineArr += "\n" + "    '" + line + "'";
                        }
                    }
                    lineArr += "\n" + "  ]";
                    value = lineArr;
                }
                else {
                    // For example, say "hi" becomes say \"hi\", so the text can sit inside either
                    // kind of quoted string in the script.
                    value = value.replace("\"", "\\\"").replace("'", "\\'");
                }

                // String.replace substitutes every occurrence of the tag, not only the first.
                newScript = newScript.replace("$" + tag + "$", value);
            }
        }
        return newScript;
    }

    // picks date range using MaterialDatePicker
    private void showDateIntervalPicker() {
        // The selectable range runs from the first day of the current year to 31 December of the
        // next year; a stored from and to pair is preselected only when both parse.
        Date dateFrom = parseDate(scheduleItemFormData.from);
        Date dateTo = parseDate(scheduleItemFormData.to);

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        // Only the day of the year is reset, so the start keeps the current time of day.
        calendarStart.set(Calendar.DAY_OF_YEAR, 1);
        Date firstDayOfYear = calendarStart.getTime();

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) + 1);
        calendarEnd.set(Calendar.MONTH, Calendar.DECEMBER);
        calendarEnd.set(Calendar.DAY_OF_MONTH, 31);
        Date lastDayOfYear = calendarEnd.getTime();

        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder()
                .setStart(firstDayOfYear.getTime())
                .setEnd(lastDayOfYear.getTime());

        MaterialDatePicker.Builder builder = MaterialDatePicker.Builder.dateRangePicker()
                .setTitleText("Select dates")
                .setCalendarConstraints(constraintsBuilder.build());
        if (dateFrom != null && dateTo != null) {
            builder.setSelection(new Pair<>(dateFrom.getTime(), dateTo.getTime()));
        }
        MaterialDatePicker picker = builder.build();

        picker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>) selection -> {
            String dateRangeDisplay = DateUtils.formatDateRange(getContext(), selection.first, selection.second, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            // Stored as "yyyy-MM-dd", the format parseDate reads. The picker gives each day at
            // midnight UTC, so the day is read in UTC.
            SimpleDateFormat formatFrom = new SimpleDateFormat("yyyy-MM-dd");
            formatFrom.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                scheduleItemFormData.from = formatFrom.format(selection.first);
                dateFromLabel.setText(formatShortDate(parseDate(scheduleItemFormData.from)));
                scheduleItemFormData.to = formatFrom.format(selection.second);
                dateToLabel.setText(formatShortDate(parseDate(scheduleItemFormData.to)));
            } catch (Exception e) {
            }
        });

        picker.show(getChildFragmentManager(), "date_range_picker");
    }

    /**
     * Returns null when the text is null or does not parse. SimpleDateFormat is lenient by
     * default, so an out-of-range month rolls into the next year instead of failing.
     */
    private Date parseDate(String date) {
        SimpleDateFormat formatFrom = new SimpleDateFormat("yyyy-MM-dd");
        Date dateFrom = null;
        try {
            if (date != null) dateFrom = formatFrom.parse(date);
        } catch (ParseException e) {
        }
        return dateFrom;
    }

    /**
     * Opens a time picker at the given calendar's hour and minute, 500 ms later, on the activity's
     * fragment manager. On OK the chosen time is written into the scheduledTime field, not into
     * the parameter, before the listener runs; both callers pass that field, so they read the new
     * time from it.
     */
    private void pickTime(String title, Calendar scheduledTime, View.OnClickListener onConfirmClickListener) {
        MaterialTimePicker timePicker = new MaterialTimePicker.Builder()
                .setHour(scheduledTime.get(Calendar.HOUR_OF_DAY))
                .setMinute(scheduledTime.get(Calendar.MINUTE))
                .setTitleText(title)
                .build();

        timePicker.addOnPositiveButtonClickListener(view -> {
            this.scheduledTime.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            this.scheduledTime.set(Calendar.MINUTE, timePicker.getMinute());
            onConfirmClickListener.onClick(view);
        });

        rootView.postDelayed(() -> timePicker.show(getActivity().getSupportFragmentManager(), "TIME_PICKER"), 500);
    }

    /**
     * Orders entries by start time only. "HH:mm" parses to a time on the first day of the epoch,
     * so "07:00" sorts before "19:30", and an entry that fails to parse keeps the current moment
     * and sorts after all parsed ones. All rows are then marked changed.
     */
    private void sortTimeEntries() {
        Collections.sort(scheduleItemFormData.time, (time1, time2) -> {
            DateFormat sdf = new SimpleDateFormat("HH:mm");
            Date date1 = new Date();
            Date date2 = new Date();
            Date date3 = new Date();
            Date date4 = new Date();
            try {
                date1 = sdf.parse(time1.start);
                date2 = sdf.parse(time1.end);
                date3 = sdf.parse(time2.start);
                date4 = sdf.parse(time2.end);
            } catch (ParseException e) {
            }
            long time1StartEpoch = date1.getTime();
            long time2StartEpoch = date3.getTime();
            return Long.compare(time1StartEpoch, time2StartEpoch);
        });
        timeOccurrencesAdapter.notifyItemRangeChanged(0, scheduleItemFormData.time.size());
    }

    /**
     * Pushes the form data into the widgets: mode, time list adapter, day, weekday and month
     * buttons, action type and the three preset blocks with their option controls. It runs at
     * creation and again after every action type change, preset checkbox tap or preset spinner
     * change; the buttons are only ever checked here, never unchecked.
     */
    private void refreshScheduleData(ScheduleFormData.ScheduleItem scheduleItemFormData) {

        // itemType is 1-based, the spinner position 0-based.
        scheduleModeSpinner.setSelection(scheduleItemFormData.itemType - 1);

        // A new adapter over the form's time list is built on each refresh, and sortTimeEntries
        // and the delete handler notify whichever adapter the field holds at the time.
        timeOccurrencesAdapter = new ScheduleTimeOccurrencesAdapter(scheduleItemFormData.time);
        timeOccurrencesAdapter.setListener(new ScheduleTimeOccurrencesAdapter.AdapterListener() {
            @Override
            public void onEdit(ScheduleFormData.Time time) {
                // Editing asks for the start first, at the entry's current start. A slot then asks
                // for the end at its current end; a single time, where the end is empty or equal
                // to the start, gets both set to the new start.
                scheduledTime = Calendar.getInstance();
                DateFormat sdf = new SimpleDateFormat("HH:mm");
                try {
                    scheduledTime.setTime(sdf.parse(time.start));
                } catch (ParseException e) {
                }
                pickTime(getString(R.string.schedule_start_time), scheduledTime, startTimeView -> {
                    String hhmmStart = sdf.format(scheduledTime.getTime());
                    try {
                        scheduledTime.setTime(sdf.parse(time.end));
                    } catch (ParseException e) {
                    }
                    if (time.end != null && !time.end.isEmpty() && !time.start.equals(time.end)) {
                        pickTime(getString(R.string.schedule_end_time), scheduledTime, endTimeView -> {
                            String hhmmEnded = sdf.format(scheduledTime.getTime());
                            time.start = hhmmStart;
                            time.end = hhmmEnded;
                            sortTimeEntries();
                        });
                    } else {
                        time.start = time.end = hhmmStart;
                        sortTimeEntries();
                    }

                });

            }

            @Override
            public void onDelete(ScheduleFormData.Time item) {
                // The index is taken before removal because notifyItemRemoved needs the old
                // position; an item not in the list is ignored.
                int index = scheduleItemFormData.time.indexOf(item);
                if (index >= 0) {
                    scheduleItemFormData.time.remove(item);
                    timeOccurrencesAdapter.notifyItemRemoved(index);
                }
            }
        });
        timeOccurrencesRecyclerView.setAdapter(timeOccurrencesAdapter);



        // Occurs Days
        occursDaysModeSpinner.setSelection(scheduleItemFormData.occur_dayom_type - 1);
        // A stored day "5" checks the button at index 4.
        for (String day : scheduleItemFormData.occur_dayom_sel) {
            int i = Integer.parseInt(day);
            MaterialButton d = (MaterialButton) daysContainer.getFlexItemAt(i - 1);
            d.setChecked(true);
        }

        // Occurs Week days
        for (String day : scheduleItemFormData.occur_dayow_sel) {
            // Weekdays are stored 0-based, so the value is the button index itself.
            int i = Integer.parseInt(day);
            MaterialButton d = (MaterialButton) dowContainer.getFlexItemAt(i);
            d.setChecked(true);
        }

        // Occurs Months
        occursMonthsModeSpinner.setSelection(scheduleItemFormData.occur_month_type - 1);
        for (String m : scheduleItemFormData.occur_month_sel) {
            int i = Integer.parseInt(m);
            MaterialButton mm = (MaterialButton) monthsContainer.getFlexItemAt(i - 1);
            mm.setChecked(true);
        }

        // Action
        if (scheduleItemFormData.action.type != null && scheduleItemFormData.action.type.equals("template")) {
            // Only the type "template" shows the preset blocks; "script" or a missing type shows
            // the editor and selects position 1.
            rootView.findViewById(R.id.preset_actions_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.script_editor_container).setVisibility(View.GONE);
            actionTypeSpinner.setSelection(0);
        } else {
            rootView.findViewById(R.id.preset_actions_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.script_editor_container).setVisibility(View.VISIBLE);
            actionTypeSpinner.setSelection(1);
        }
        // Without a template a default one is used for display only; it is not stored in the form
        // data.
        ScheduleFormData.Template scheduleTemplate = scheduleItemFormData.action.template != null ? scheduleItemFormData.action.template : new ScheduleFormData.Template();

        // Action: On Every Occurrence
        ScheduleFormData.ScriptTemplate onEveryOccurrenceAction = scheduleTemplate.forEach;
        // An enabled block selects its template in the spinner at the index getTemplate has just
        // recorded and rebuilds its option control; a disabled block is hidden. The same steps
        // repeat for the start and end blocks below.
        if (onEveryOccurrenceAction.enabled) {
            String selectedTemplateIdValue = getTemplateId(onEveryOccurrenceAction);
            ScheduleTemplate template = getTemplate(selectedTemplateIdValue);
            LinearLayout optionsContainer = rootView.findViewById(R.id.preset_1_options_container);
            optionsContainer.removeAllViews();
            if (template != null) {
                onEveryOccurrSpinner.setSelection(template.position);
                addDynamicField(scheduleTemplate.forEach, optionsContainer);
            }
            onEveryOccurrCheckbox.setChecked(true);
            rootView.findViewById(R.id.preset_1_container).setVisibility(View.VISIBLE);
        } else {
            onEveryOccurrCheckbox.setChecked(false);
            rootView.findViewById(R.id.preset_1_container).setVisibility(View.GONE);
        }

        // Action: At Start Occurrence
        ScheduleFormData.ScriptTemplate atStartOccurrAction = scheduleTemplate.forStart;
        if (atStartOccurrAction.enabled) {
            String selectedTemplateIdValue = getTemplateId(atStartOccurrAction);
            ScheduleTemplate template = getTemplate(selectedTemplateIdValue);
            LinearLayout optionsContainer = rootView.findViewById(R.id.preset_2_options_container);
            optionsContainer.removeAllViews();
            if (template != null) {
                atStartOccurrSpinner.setSelection(template.position);
                addDynamicField(scheduleTemplate.forStart, optionsContainer);
            }
            atStartOccurrCheckbox.setChecked(true);
            rootView.findViewById(R.id.preset_2_container).setVisibility(View.VISIBLE);
        } else {
            atStartOccurrCheckbox.setChecked(false);
            rootView.findViewById(R.id.preset_2_container).setVisibility(View.GONE);
        }

        // Action: At End Occurrence
        ScheduleFormData.ScriptTemplate atEndOccurrAction = scheduleTemplate.forEnd;
        if (atEndOccurrAction.enabled) {
            String selectedTemplateIdValue = getTemplateId(atEndOccurrAction);
            ScheduleTemplate template = getTemplate(selectedTemplateIdValue);
            LinearLayout optionsContainer = rootView.findViewById(R.id.preset_3_options_container);
            optionsContainer.removeAllViews();
            if (template != null) {
                atEndOccurrSpinner.setSelection(template.position);
                addDynamicField(scheduleTemplate.forEnd, optionsContainer);
            }
            atEndOccurrCheckbox.setChecked(true);
            rootView.findViewById(R.id.preset_3_container).setVisibility(View.VISIBLE);
        } else {
            atEndOccurrCheckbox.setChecked(false);
            rootView.findViewById(R.id.preset_3_container).setVisibility(View.GONE);
        }

        // Set listeners after setting up UI
        if (initialRefresh) {
            // The listeners that can call refreshScheduleData are attached one second after the
            // first refresh, so selection callbacks delivered before then reach no listener and
            // neither change template ids nor start another refresh.
            rootView.postDelayed(() -> {
                initialRefresh = false;

                actionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Switching to script mode first renders the preset templates into
                        // schedule.Script and reloads the editor, so the editor starts from the
                        // template code; the refresh then swaps the visible containers.
                        scheduleItemFormData.action.type = i == 0 ? "template" : "script";
                        if (!initialRefresh) {
                            if (scheduleItemFormData.action.type.equals("script")) {
                                renderScheduleScript(scheduleItemFormData.action.template);
                            }
                            refreshScheduleData(scheduleItemFormData);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // The template is created on demand so the enabled flag has somewhere to go.
                // refreshScheduleData itself calls setChecked, which also reaches this listener;
                // isPressed is true only for a user tap, so only taps trigger a refresh and the
                // refresh does not call itself.
                onEveryOccurrCheckbox.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (scheduleItemFormData.action.template == null) scheduleItemFormData.action.template = new ScheduleFormData.Template();
                    scheduleItemFormData.action.template.forEach.enabled = b;
                    if (compoundButton.isPressed()) refreshScheduleData(scheduleItemFormData);
                });

                atStartOccurrCheckbox.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (scheduleItemFormData.action.template == null) scheduleItemFormData.action.template = new ScheduleFormData.Template();
                    scheduleItemFormData.action.template.forStart.enabled = b;
                    if (compoundButton.isPressed()) refreshScheduleData(scheduleItemFormData);
                });

                atEndOccurrCheckbox.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (scheduleItemFormData.action.template == null) scheduleItemFormData.action.template = new ScheduleFormData.Template();
                    scheduleItemFormData.action.template.forEnd.enabled = b;
                    if (compoundButton.isPressed()) refreshScheduleData(scheduleItemFormData);
                });

                // Positions map directly into templates because the adapter was filled in that
                // order. When the form has no template object the selection is not recorded, but
                // the refresh still runs.
                onEveryOccurrSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        ScheduleFormData.Template scheduleTemplate = scheduleItemFormData.action.template;
                        if (scheduleTemplate != null)
                            scheduleTemplate.forEach.id = templates.get(i).id;
                        if (!initialRefresh) {
                            refreshScheduleData(scheduleItemFormData);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // Same mapping as the every-occurrence spinner, for the start block.
                atStartOccurrSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        ScheduleFormData.Template scheduleTemplate = scheduleItemFormData.action.template;
                        if (scheduleTemplate != null)
                            scheduleTemplate.forStart.id = templates.get(i).id;
                        if (!initialRefresh) {
                            refreshScheduleData(scheduleItemFormData);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // Same mapping as the every-occurrence spinner, for the end block.
                atEndOccurrSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        ScheduleFormData.Template scheduleTemplate = scheduleItemFormData.action.template;
                        if (scheduleTemplate != null)
                            scheduleTemplate.forEnd.id = templates.get(i).id;
                        if (!initialRefresh) {
                            refreshScheduleData(scheduleItemFormData);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

            }, 1000);
        }

    }
}
