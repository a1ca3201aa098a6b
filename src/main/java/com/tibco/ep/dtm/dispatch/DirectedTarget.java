/*
 * Keeps a per-engine registry of named targets, each also added as a ManagedObject, and lets
 * callers invoke a target by target and engine name. A call for the current engine goes straight
 * to the registry. A call for another engine reads that engine's port file under the node install
 * directory, connects over loopback, and exchanges Java-serialized Object arrays. The first target
 * constructed inside a node starts a daemon listener thread. That thread serves two-element
 * invocation requests and one-element class-name requests; the latter feed the callback given to
 * ManagedObject.setOtherEngines. shutdown deletes the targets, closes the listener and removes the
 * port file.
 */
package com.tibco.ep.dtm.dispatch;

import com.kabira.platform.ManagedObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named target on an engine of this node that other code calls with a parameter. Creating one
 * registers it on this engine; the engine then listens on a loopback port, recorded in the node's
 * install folder, so that the other engines of the node reach its targets and see them in their
 * extent.
 */
public abstract class DirectedTarget {

    /**
     * Keyed by target name and shared by constructors, the listener thread and shutdown, hence a
     * concurrent map.
     */
    private static final Map<String, DirectedTarget> TARGETS = new ConcurrentHashMap<>();

    /**
     * Set only while listening; listen and shutdown change it under the class lock.
     */
    private static ServerSocket listener;

    /**
     * The port file written by the current listener; listen compares against it so that it does
     * not restart for the same engine.
     */
    private static Path listenerPortFile;

    protected DirectedTarget(String name) {
        // A second target with the same name replaces the first in the registry, and the old one
        // is deleted as a ManagedObject.
        DirectedTarget replaced = TARGETS.put(name, this);
        if (replaced != null) {
            ManagedObject.delete(replaced);
        }
        ManagedObject.add(this);
        // Runs on every construction; it returns at once when a listener already serves this
        // engine's port file.
        listen();
    }

    /**
     * Does what the caller asks.
     */
    public abstract DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception;

    /**
     * Calls a target on an engine of this node; the parameter and the result travel serialized to
     * and from another engine.
     *
     * @throws ReflectiveOperationException when the engine or target is unknown, or the target
     *         fails
     */
    public static DirectedTargetParameter invoke(String target, String engine, DirectedTargetParameter parameter)
            throws ReflectiveOperationException {
        // The engine name equals this process's own engine, so the target is called directly and
        // the parameter object is passed without serialization.
        if (engine.equals(System.getProperty("com.kabira.platform.engine.name"))) {
            return invokeLocal(target, engine, parameter);
        }
        Path portFile = portFile(engine);
        // With no install directory property, or for an engine that never listened or has shut
        // down, the call fails with NoSuchMethodException.
        if (portFile == null || !Files.exists(portFile)) {
            throw new NoSuchMethodException("Engine " + engine + " cannot be reached");
        }
        Object[] reply;
        try {
            reply = request(portFile, new Object[] { target, parameter });
        } catch (IOException e) {
            throw new ReflectiveOperationException("Engine " + engine + " cannot be reached: " + e.getMessage(), e);
        }
        // A reply is either {message} on failure or {null, result}. Only the remote failure's
        // message crosses over. A ClassNotFoundException from request is itself a
        // ReflectiveOperationException, so it passes through unwrapped.
        if (reply[0] instanceof String) {
            throw new ReflectiveOperationException((String) reply[0]);
        }
        return (DirectedTargetParameter) reply[1];
    }

    /**
     * Sends a request to the engine whose port file is given, and reads its reply.
     */
    private static Object[] request(Path portFile, Object[] request) throws IOException, ClassNotFoundException {
        // The port is the trimmed text of the file; text that is not a number makes parseInt throw
        // NumberFormatException.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(portFile).trim()));
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
            out.writeObject(request);
            out.flush();
            // The request is flushed before the input stream is opened, because ObjectInputStream
            // reads the peer's stream header in its constructor. serve reads before it writes, so
            // the two sides never wait on each other.
            return (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
        }
    }

    /**
     * Runs a target from this engine's registry. Any exception from directedMethod is wrapped in
     * InvocationTargetException with a message naming the target.
     */
    private static DirectedTargetParameter invokeLocal(String target, String engine, DirectedTargetParameter parameter)
            throws ReflectiveOperationException {
        DirectedTarget directedTarget = TARGETS.get(target);
        if (directedTarget == null) {
            throw new NoSuchMethodException("No directed target " + target + " on engine " + engine);
        }
        try {
            return directedTarget.directedMethod(parameter);
        } catch (Exception e) {
            throw new InvocationTargetException(e, "Directed target " + target + " failed: " + e.getMessage());
        }
    }

    /**
     * @return the file recording the port of an engine of this node, or null outside a node
     */
    private static Path portFile(String engine) {
        String installPath = System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory");
        // The engine name is URL-encoded so that any name forms one file name in the shared
        // directed-targets folder; for example, engine "a b" gives "a+b.port".
        return installPath == null || engine == null ? null
                : Paths.get(installPath, "directed-targets", URLEncoder.encode(engine, StandardCharsets.UTF_8) + ".port");
    }

    private static synchronized void listen() {
        Path portFile = portFile(System.getProperty("com.kabira.platform.engine.name"));
        // Nothing is done outside a node or when already listening for this engine. If the engine
        // name property has changed, the old listener is closed and a new one opened.
        if (portFile == null || portFile.equals(listenerPortFile)) {
            return;
        }
        try {
            if (listener != null) {
                listener.close();
            }
            // Port 0 lets the system pick a free port, with a backlog of 50, bound to loopback
            // only. The chosen port is written to the port file so that other engines can find it.
            listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            listenerPortFile = portFile;
            Files.createDirectories(portFile.getParent());
            Files.writeString(portFile, Integer.toString(listener.getLocalPort()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ManagedObject.setOtherEngines(DirectedTarget::otherEnginesTargets);
        // The thread gets this socket rather than the static field, so closing it ends exactly
        // that thread's loop.
        ServerSocket serverSocket = listener;
        Thread thread = new Thread(() -> serve(serverSocket), "directed target listener");
        // A daemon thread, so the listener does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(ServerSocket serverSocket) {
        // Handles one request per connection on this single thread, so a slow target delays every
        // other caller.
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept();
                    ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
                Object[] request = (Object[]) in.readObject();
                Object[] reply;
                // A one-element request carries a class name for publicFields; any other request
                // is an invocation.
                if (request.length == 1) {
                    reply = new Object[] { null, publicFields((String) request[0]) };
                } else try {
                    reply = new Object[] { null, invokeLocal((String) request[0],
                            System.getProperty("com.kabira.platform.engine.name"), (DirectedTargetParameter) request[1]) };
                } catch (ReflectiveOperationException e) {
                    reply = new Object[] { e.getMessage() };
                }
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(reply);
                out.flush();
            } catch (IOException | ClassNotFoundException e) {
                // a closed listener ends the loop; a broken request ends only its connection
            }
        }
    }

    /**
     * @return the public fields of each target of this engine of the named class
     */
    private static List<Map<String, Object>> publicFields(String className) throws ClassNotFoundException {
        // The class is resolved here. An unknown name throws ClassNotFoundException, which serve
        // swallows, closing the connection without a reply.
        Class<?> type = Class.forName(className);
        List<Map<String, Object>> targets = new ArrayList<>();
        for (DirectedTarget target : TARGETS.values()) {
            if (type.isInstance(target)) {
                Map<String, Object> fields = new HashMap<>();
                // Copies only public instance fields, inherited ones included; their values must
                // be serializable for the reply to be written.
                for (java.lang.reflect.Field field : target.getClass().getFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    try {
                        fields.put(field.getName(), field.get(target));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
                targets.add(fields);
            }
        }
        return targets;
    }

    /**
     * @return this engine's views of the targets of a class on the other engines of the node
     */
    @SuppressWarnings("unchecked")
    private static List<Object> otherEnginesTargets(Class<?> type) {
        List<Object> targets = new ArrayList<>();
        Path own = portFile(System.getProperty("com.kabira.platform.engine.name"));
        // Returns an empty list for types that are not DirectedTarget subtypes, outside a node, or
        // before any port file folder exists.
        if (!DirectedTarget.class.isAssignableFrom(type) || own == null || !Files.isDirectory(own.getParent())) {
            return targets;
        }
        try (Stream<Path> portFiles = Files.list(own.getParent())) {
            // Asks every port file in the folder except this engine's own; the filter compares
            // full paths.
            for (Path portFile : (Iterable<Path>) portFiles.filter(f -> !f.equals(own))::iterator) {
                try {
                    Object[] reply = request(portFile, new Object[] { type.getName() });
                    for (Map<String, Object> fields : (List<Map<String, Object>>) reply[1]) {
                        // Each field map returned by another engine becomes one view of the
                        // requested type.
                        targets.add(ManagedObject.view(type, fields));
                    }
                } catch (IOException | ReflectiveOperationException | NumberFormatException e) {
                    // an engine that is stopping shares nothing
                }
            }
        } catch (IOException e) {
            // no other engine shares anything
        }
        return targets;
    }

    /**
     * Unregisters every target of this engine and stops listening.
     */
    public static synchronized void shutdown() {
        // Deleting from the extent comes first, then the registry is emptied.
        for (DirectedTarget target : TARGETS.values()) {
            ManagedObject.delete(target);
        }
        TARGETS.clear();
        if (listener != null) {
            try {
                // Closing the socket makes accept throw, which ends the serve loop.
                listener.close();
                // Removing the port file makes other engines report this engine as unreachable
                // instead of connecting to a closed port.
                Files.deleteIfExists(listenerPortFile);
            } catch (IOException e) {
                // the port file may be gone already
            }
            // Cleared so that the next construction starts a fresh listener.
            listener = null;
            listenerPortFile = null;
        }
    }
}
