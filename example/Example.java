/*
 * Runs a short demo of FileHandler in the base directory given as the first argument. It writes
 * two XML messages into in, lists them and reads one, then moves it to done, and finally appends
 * and reads back a log line, printing each call's result.
 */
import java.nio.file.Paths;

import de.lorsanex.esb.file.FileHandler;

/**
 * Kleiner Ablauf des Busses mit FileHandler: zwei Nachrichten schreiben, auflisten, eine lesen,
 * nach done verschieben und eine Logzeile anhängen.
 */
public class Example {

    public static void main(String[] args) {
        // The base directory is required: with no argument this index throws
        // ArrayIndexOutOfBoundsException.
        final String dir = args[0];
        final String in = Paths.get(dir, "in").toString();
        final String done = Paths.get(dir, "done").toString();
        final FileHandler handler = new FileHandler();

        System.out.println("writeXML order1: " + handler.writeXML(in, "order1", "<order id=\"1\"/>"));
        System.out.println("writeXML order2: " + handler.writeXML(in, "order2", "<order id=\"2\"/>"));
        System.out.println("getFileNamesFromDir: " + handler.getFileNamesFromDir(in, ".xml"));
        System.out.println("readFile order1.xml: " + handler.readFile(Paths.get(in, "order1.xml").toString()));
        System.out.println("moveFile order1.xml: " + handler.moveFile(in, done, "order1.xml"));
        // A null filter lists every name in done.
        System.out.println("getFileNamesFromDir done: " + handler.getFileNamesFromDir(done, null));
        System.out.println("writeToFile bus.log: " + handler.writeToFile(dir, "bus.log", "order1 erledigt"));
        System.out.println("readFile bus.log: " + handler.readFile(Paths.get(dir, "bus.log").toString()));
    }
}
