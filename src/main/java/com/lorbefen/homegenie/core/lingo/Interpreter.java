/*
 * Parses a sentence in four passes over one token array: the command phrase, module and group
 * names, type and "all" words, then the target set. Each pass masks the tokens it uses by setting
 * them to null, so a later pass cannot reuse a word that is already taken, and the order of the
 * passes decides which meaning a word gets. setData supplies the modules and groups and loadLingo
 * supplies the vocabulary; both must happen before parse. Results leave only through the
 * CommandCallback, once per target.
 */
package com.lorbefen.homegenie.core.lingo;

import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Turns a spoken sentence such as "turn on the kitchen light" or "switch off all lights in the
 * living room" into module commands. The words come from a lingo file (assets
 * lingo/&lt;language&gt;.lingo.json):
 * <pre>
 * {
 *   "commands": [ { "command": "Control.On", "phrases": ["turn on", ...] },
 *                 { "command": "Control.Level", "phrases": ["set", ...], "level": true }, ... ],
 *   "types":    [ { "words": ["light", "lights", ...], "deviceTypes": ["Light", "Dimmer", "Color"] }, ... ],
 *   "all":      [ "all", "every", "everything" ]
 * }
 * </pre>
 * The targets are, in this order of precedence: modules named in the sentence (kept only if in a
 * named group, when a group is named too); else the modules of the named groups; else, when an
 * "all" word is said, every module. The last two are narrowed to the named types, or to all the
 * types of the lingo when none is named. A sentence without a command or a target does nothing.
 */
public class Interpreter
{

    public interface CommandCallback
    {
        /**
         * command is complete, e.g. "Control.Level/50"; argument is the level alone ("50"), or
         * "" for commands without one.
         */
        void onCommand(Module module, String command, String argument);
    }

    private static class CommandPhrases
    {
        String command;
        boolean level;
        ArrayList<String[]> phrases = new ArrayList<>();
    }

    private static class TypeWords
    {
        ArrayList<String[]> words = new ArrayList<>();
        ArrayList<String> deviceTypes = new ArrayList<>();
    }

    /**
     * Held by reference from setData, not copied; they stay empty until it is called.
     */
    private ArrayList<Module> modules = new ArrayList<>();
    private ArrayList<Group> groups = new ArrayList<>();
    /**
     * Filled only by loadLingo; while commands is empty, parse finds no command and returns at
     * once.
     */
    private final ArrayList<CommandPhrases> commands = new ArrayList<>();
    private final ArrayList<TypeWords> types = new ArrayList<>();
    private final ArrayList<String[]> allWords = new ArrayList<>();

    public void setData(ArrayList<Module> modules, ArrayList<Group> groups)
    {
        this.modules = modules;
        this.groups = groups;
    }

    /**
     * Replaces the sentence data with the stream's. A stream that is not a lingo file gives an
     * IOException.
     */
    public void loadLingo(InputStream lingoStream) throws IOException
    {
        // The whole stream is read into memory before parsing, then decoded as UTF-8.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = lingoStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        // The stream is closed here after reading, so the caller does not close it.
        lingoStream.close();

        // The old vocabulary is cleared only after the read has succeeded.
        commands.clear();
        types.clear();
        allWords.clear();
        try {
            JSONObject lingo = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            JSONArray commandList = lingo.getJSONArray("commands");
            for (int i = 0; i < commandList.length(); i++) {
                JSONObject entry = commandList.getJSONObject(i);
                CommandPhrases command = new CommandPhrases();
                command.command = entry.getString("command");
                // An entry without "level" is a plain command.
                command.level = entry.optBoolean("level", false);
                // Phrases are tokenized like the speech, so "Turn On" is stored as [turn, on] and
                // compared word by word.
                command.phrases = getPhrases(entry.getJSONArray("phrases"));
                commands.add(command);
            }
            JSONArray typeList = lingo.getJSONArray("types");
            for (int i = 0; i < typeList.length(); i++) {
                JSONObject entry = typeList.getJSONObject(i);
                TypeWords type = new TypeWords();
                type.words = getPhrases(entry.getJSONArray("words"));
                JSONArray deviceTypes = entry.getJSONArray("deviceTypes");
                for (int t = 0; t < deviceTypes.length(); t++) {
                    type.deviceTypes.add(deviceTypes.getString(t));
                }
                types.add(type);
            }
            allWords.addAll(getPhrases(lingo.getJSONArray("all")));
        } catch (JSONException e) {
            // Missing keys and wrong value types are turned into IOException, so callers handle a
            // single exception type.
            throw new IOException("Invalid lingo file: " + e.getMessage(), e);
        }
    }

    /**
     * Calls back once for each module the sentence targets.
     */
    public void parse(String speech, CommandCallback callback)
    {
        // This array is changed in place: every pass writes null over the words it takes.
        String[] words = tokenize(speech);

        // 1. the command: the longest phrase wins, said in one piece before split ("turn the light
        // on"). A level command is a candidate only when the sentence holds a number.
        boolean hasNumber = false;
        for (String word : words) {
            // Checked before any masking, so a digit inside a module name also counts here; the
            // level check later decides whether a number is really left.
            if (word.matches("\\d+")) hasNumber = true;
        }
        CommandPhrases command = null;
        String[] commandPhrase = null;
        boolean commandContiguous = false;
        for (CommandPhrases c : commands) {
            if (c.level && !hasNumber) continue;
            for (String[] phrase : c.phrases) {
                // A contiguous match is found by indexOf; otherwise the phrase words may appear in
                // order with other words between them.
                boolean contiguous = indexOf(words, phrase) >= 0;
                if (!contiguous && !containsInOrder(words, phrase)) continue;
                // For "turn the light on" with phrases "turn on" and "turn", both match in order,
                // and "turn on" wins on length; when two phrases have equal length, a contiguous
                // match replaces one that is only in order.
                if (commandPhrase == null || phrase.length > commandPhrase.length
                        || (phrase.length == commandPhrase.length && contiguous && !commandContiguous)) {
                    command = c;
                    commandPhrase = phrase;
                    commandContiguous = contiguous;
                }
            }
        }
        if (command == null) return;
        // The masking matches the test that succeeded: the contiguous span, or the first in-order
        // occurrence of each phrase word.
        if (commandContiguous) {
            mask(words, indexOf(words, commandPhrase), commandPhrase.length);
        } else {
            maskInOrder(words, commandPhrase);
        }

        // 2. modules and groups said by name, longest names first so "kitchen light" is taken
        // before "kitchen"
        ArrayList<Module> namedModules = new ArrayList<>();
        HashSet<String> moduleNames = new HashSet<>();
        ArrayList<Module> sortedModules = new ArrayList<>(modules);
        // Sorted by word count, largest first; Collections.sort is stable, so names of equal
        // length keep their list order.
        Collections.sort(sortedModules, (a, b) -> tokenize(b.Name).length - tokenize(a.Name).length);
        for (Module m : sortedModules) {
            // With two modules named "Lamp", the first masks the word and the second matches
            // through moduleNames, so both are targeted.
            if (matchName(words, m.Name, moduleNames)) namedModules.add(m);
        }
        ArrayList<Group> namedGroups = new ArrayList<>();
        HashSet<String> groupNames = new HashSet<>();
        ArrayList<Group> sortedGroups = new ArrayList<>(groups);
        Collections.sort(sortedGroups, (a, b) -> tokenize(b.Name).length - tokenize(a.Name).length);
        for (Group g : sortedGroups) {
            if (matchName(words, g.Name, groupNames)) namedGroups.add(g);
        }

        // the level is the first number left once names are taken ("set lamp 2 to 40")
        String level = null;
        for (String word : words) {
            // Masked words are null and are skipped.
            if (word != null && word.matches("\\d+")) {
                level = word;
                break;
            }
        }
        // "set lamp 2" with a module named "lamp 2": hasNumber was true, but the name masked the
        // 2, so no level is left and nothing is called back.
        if (command.level && level == null) return;

        // 3. device types and "all"
        HashSet<String> namedTypes = new HashSet<>();
        // lingoTypes gathers every device type the lingo knows; it is used when the sentence names
        // no type.
        HashSet<String> lingoTypes = new HashSet<>();
        for (TypeWords t : types) {
            lingoTypes.addAll(t.deviceTypes);
            for (String[] phrase : t.words) {
                // Type words match only contiguously, and each phrase is masked at its first
                // occurrence only.
                int index = indexOf(words, phrase);
                if (index >= 0) {
                    mask(words, index, phrase.length);
                    namedTypes.addAll(t.deviceTypes);
                }
            }
        }
        boolean all = false;
        for (String[] phrase : allWords) {
            // "all" words are not masked and match only words that no earlier pass has taken.
            if (indexOf(words, phrase) >= 0) all = true;
        }

        // 4. the targets
        LinkedHashSet<Module> targets = new LinkedHashSet<>();
        // Named modules ignore the type words: "turn on kitchen light" targets that module
        // whatever its DeviceType is.
        if (!namedModules.isEmpty()) {
            for (Module m : namedModules) {
                // A named module outside every named group is dropped; if none remain, the code
                // does not fall back to the groups.
                if (namedGroups.isEmpty() || isInGroups(namedGroups, m)) targets.add(m);
            }
        } else if (!namedGroups.isEmpty() || all) {
            // "switch off all in the living room" names no type, so every lingo type applies; a
            // module whose DeviceType is in no lingo entry is never targeted by this branch.
            HashSet<String> deviceTypes = namedTypes.isEmpty() ? lingoTypes : namedTypes;
            for (Module m : modules) {
                if (deviceTypes.contains(m.DeviceType) && (namedGroups.isEmpty() || isInGroups(namedGroups, m))) {
                    targets.add(m);
                }
            }
        }

        // A level of "50" with "Control.Level" gives "Control.Level/50" and the argument "50".
        String apiCommand = command.level ? command.command + "/" + level : command.command;
        String argument = command.level ? level : "";
        for (Module m : targets) {
            callback.onCommand(m, apiCommand, argument);
        }
    }

    // internals

    /**
     * Lower case words; "%" is a word of its own ("50%" gives "50", "%").
     */
    private static String[] tokenize(String text)
    {
        if (text == null) return new String[0];
        // "Dim to 50%!" becomes "dim to 50 % !", which splits into [dim, to, 50, %].
        String[] words = text.toLowerCase().replace("%", " % ").trim().split("[^\\p{L}\\p{N}%]+");
        // Blank text trims to "" and splits into a single empty string, which is returned as no
        // words at all.
        return words.length == 1 && words[0].isEmpty() ? new String[0] : words;
    }

    private static ArrayList<String[]> getPhrases(JSONArray list) throws JSONException
    {
        ArrayList<String[]> phrases = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            String[] phrase = tokenize(list.getString(i));
            // An empty phrase would match at index 0 of any sentence, so such phrases are dropped.
            if (phrase.length > 0) phrases.add(phrase);
        }
        return phrases;
    }

    /**
     * Index of the phrase in words (masked words never match), or -1.
     */
    private static int indexOf(String[] words, String[] phrase)
    {
        for (int start = 0; start + phrase.length <= words.length; start++) {
            boolean found = true;
            for (int p = 0; p < phrase.length; p++) {
                // A masked word is null, and equals(null) is false, so taken words never match.
                if (!phrase[p].equals(words[start + p])) {
                    found = false;
                    break;
                }
            }
            if (found) return start;
        }
        return -1;
    }

    private static boolean containsInOrder(String[] words, String[] phrase)
    {
        int p = 0;
        // Greedy from left to right: each phrase word takes its first occurrence after the
        // previous match.
        for (int w = 0; w < words.length && p < phrase.length; w++) {
            if (phrase[p].equals(words[w])) p++;
        }
        return p == phrase.length;
    }

    private static void maskInOrder(String[] words, String[] phrase)
    {
        int p = 0;
        for (int w = 0; w < words.length && p < phrase.length; w++) {
            if (phrase[p].equals(words[w])) {
                words[w] = null;
                p++;
            }
        }
    }

    private static void mask(String[] words, int start, int length)
    {
        Arrays.fill(words, start, start + length, null);
    }

    /**
     * True when the name is said, or was already taken by an earlier module or group of the same
     * name (so every module with that name is targeted).
     */
    private static boolean matchName(String[] words, String name, HashSet<String> matchedNames)
    {
        String[] nameWords = tokenize(name);
        // An empty name would match anywhere, so it never matches.
        if (nameWords.length == 0) return false;
        String key = String.join(" ", nameWords);
        // Returns true without masking again; because the module and group sets are separate, a
        // group named like a module finds the word already masked and does not match.
        if (matchedNames.contains(key)) return true;
        int index = indexOf(words, nameWords);
        if (index < 0) return false;
        mask(words, index, nameWords.length);
        matchedNames.add(key);
        return true;
    }

    /**
     * Group members are matched by provider, domain and address.
     */
    private static boolean isInGroups(List<Group> groups, Module module)
    {
        for (Group g : groups) {
            for (Module gm : g.Modules) {
                // Members are compared by provider, domain and address, not by object identity, so
                // the group's own Module objects match the interpreter's.
                if (gm.getProviderId().equals(module.getProviderId())
                        && gm.Domain.equals(module.Domain)
                        && gm.Address.equals(module.Address)) {
                    return true;
                }
            }
        }
        return false;
    }

}
