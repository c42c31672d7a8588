/*
 * Runs a sample app, reads its log back as a list of event maps in log order, and picks one key
 * out of every event of a given type.
 */
package com.browserstack.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Runs a sample app through the example and reads the events that its device part logs.
 */
class Events {

    static List<Map<String, Object>> run(File app) throws Exception {
        File log = new File("target", app.getName() + ".log");
        ExampleHost.run(app, log);
        List<Map<String, Object>> events = new ArrayList<>();
        // Matches each line that EspressoUtils.logEvent wrote as event name, space, then JSON; the
        // dot stops at line ends, so group 2 is that line's JSON only.
        Matcher line = Pattern.compile("EspressoUtils - (\\w+) (.*)").matcher(Files.readString(log.toPath()));
        while (line.find()) {
            Map<String, Object> event = new ObjectMapper().readValue(line.group(2), Map.class);
            // The event name goes under the key event, which would replace a data key of that
            // name.
            event.put("event", line.group(1));
            events.add(event);
        }
        return events;
    }

    static List<Object> values(List<Map<String, Object>> events, String event, String key) {
        // Returns one entry per matching event in log order, with null where an event lacks the
        // key.
        return events.stream().filter(data -> event.equals(data.get("event"))).map(data -> data.get(key)).collect(Collectors.toList());
    }
}
