/*
 * Builds the default programs asset from a folder of script files and stores it inside an existing
 * resources package. Each script becomes one ProgramScript whose id comes from its file name, and
 * whose name, enabled flag and schedules come from its comment header lines. The whole list is
 * serialized once in memory, then written as a single entry through a zip file system opened on
 * the package. Two arguments are needed in order: the programs folder, then the package file.
 */
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.IntervalEventInstance;
import com.lorbefen.homegenie.core.scheduler.ModuleEventInstance;
import com.lorbefen.homegenie.core.scheduler.ModuleReferenceList;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Build step (run by Maven after compiling): makes the default programs asset
 * assets/system/homegenie_programs.bin, a Java-serialized ArrayList<ProgramScript>, from the .js
 * files in src/main/programs, and adds it to the resources package aapt made.
 *
 * The file name (without .js) is the program id; the whole file is the program text. Header lines:
 *   // @name <program name>
 *   // @enabled
 *   // @schedule interval <minutes> <module type or *> <title>
 *   // @schedule module <event type> <module type or *> <title>
 *
 * Usage: java -cp <classes and libraries> tools/DefaultPrograms.java <programs dir> <resources.ap_>
 */
public class DefaultPrograms {

    public static void main(String[] args) throws Exception {
        ArrayList<ProgramScript> programs = new ArrayList<>();
        List<Path> sources;
        // Only the folder's direct entries are listed, and sorting by path fixes the order of
        // programs in the asset to file-name order.
        try (var files = Files.list(Paths.get(args[0]))) {
            sources = files.filter(p -> p.toString().endsWith(".js")).sorted().collect(Collectors.toList());
        }
        // The id has no setter in use here, so it is written through reflection with access checks
        // turned off.
        Field idField = ProgramScript.class.getDeclaredField("id");
        idField.setAccessible(true);
        for (Path source : sources) {
            String text = new String(Files.readAllBytes(source), "UTF-8");
            ProgramScript program = new ProgramScript();
            // Every ".js" in the name is removed, so "timer.js" gives "timer" and "a.js.js" gives
            // "a".
            idField.set(program, source.getFileName().toString().replace(".js", ""));
            program.setProgramText(text);
            for (String line : text.split("\n")) {
                // Splitting into at most six tokens keeps spaces inside the title: "// @schedule
                // interval 5 * Every five" gives header[5] = "Every five".
                String[] header = line.trim().split("\\s+", 6);
                // "//" must stand alone as a token, so "//@name x" is not read as a header.
                if (header.length < 2 || !header[0].equals("//")) continue;
                if (header[1].equals("@name")) {
                    // The name is cut from the raw line, five characters past "@name", so its
                    // inner spacing survives.
                    program.setProgramName(line.substring(line.indexOf("@name") + 5).trim());
                } else if (header[1].equals("@enabled")) {
                    program.getSettings().set("ENABLED", true);
                } else if (header[1].equals("@schedule")) {
                    ModuleReferenceList event;
                    // Any kind other than "interval" is read as a module event.
                    if (header[2].equals("interval")) {
                        IntervalEventInstance interval = new IntervalEventInstance();
                        // A value that is not a number throws, which stops the whole build.
                        interval.Interval = Integer.parseInt(header[3]);
                        event = interval;
                    } else {
                        ModuleEventInstance moduleEvent = new ModuleEventInstance();
                        moduleEvent.EventType = header[3];
                        event = moduleEvent;
                    }
                    // "*" becomes an empty module type.
                    event.ModuleType = header[4].equals("*") ? "" : header[4];
                    EventSchedule schedule = new EventSchedule();
                    schedule.setEvent(event);
                    schedule.setItemTitle(header.length > 5 ? header[5] : "");
                    program.getSchedules().add(schedule);
                }
            }
            programs.add(program);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(programs);
        }
        // The "jar:" URI opens the package as a zip file system, and the write is saved when it
        // closes.
        URI apk = URI.create("jar:" + Paths.get(args[1]).toAbsolutePath().toUri());
        try (FileSystem zip = FileSystems.newFileSystem(apk, new HashMap<String, Object>())) {
            Path asset = zip.getPath("assets", "system", "homegenie_programs.bin");
            // The asset folders may not exist yet, and an existing entry is replaced.
            Files.createDirectories(asset.getParent());
            Files.write(asset, bytes.toByteArray());
        }
        System.out.println("Default programs: " + programs.size() + " written to " + args[1]);
    }
}
