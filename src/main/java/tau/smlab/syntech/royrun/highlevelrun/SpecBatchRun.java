/*
 * Runs one spec file under a list of run configurations several times and gathers every run's data
 * into a batch result. runConfigurations loops over rounds and configurations and hands each run
 * to runConfigurationIsolated. That method either runs in the current thread, starts a child JVM
 * (from the current classpath or from run.jar), or uses a worker thread with a fresh class loader.
 * Child JVMs exchange the config and the result through serialized temp files, and the thread mode
 * serializes values across the class-loader boundary. One static timeout governs all three
 * isolated modes, and a configuration that times out is skipped in later rounds.
 */
package tau.smlab.syntech.royrun.highlevelrun;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunDataTimeOut;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedBatchData;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedBatchDataLean;
import tau.smlab.syntech.royrun.run.SpecRun;

public class SpecBatchRun {
    private static final long COOL_DOWN_PERIOD_MS = 1000;
    // Timeout for each run, in seconds; -1 means no timeout.
    private static long processTimeoutSeconds = 10;

    // add log file for failed specifications
    private static final String FAILED_SPECS_LOG = "failed_specs.txt";

    // Sets the timeout for each process in seconds.
    public static void setProcessTimeoutSeconds(long timeoutSeconds) {
        // The value is static, so it is shared by every run and thread and is read at each wait.
        // -1 waits without limit; any other value is passed to waitFor or Future.get as seconds.
        // With 0, a run counts as timed out unless it has already finished.
        SpecBatchRun.processTimeoutSeconds = timeoutSeconds;
    }

    /*
     * Run one spec multiple times by bulking configurations together and running
     * each
     * howMany times.
     * Note that this method does not relate to configurations that have different
     * values
     * for the same hyperparameter.
     */
    public static FinalizedBatchDataLean runWithConfigsLean(String specPath, int howMany, String name,
            List<RunConfig> configurations, Isolation isolation) {
        // The list is ordered by round first, then by configuration within each round. The name
        // parameter plays no part in the result.
        List<FinalizedRunData> runsData = runConfigurations(specPath, howMany, configurations, isolation);

        // The spec file is read again here so its content, as HTML, goes into the batch next to
        // the run data.
        return new FinalizedBatchDataLean(specPath, FHelpers.readFileContentInHTML(specPath), runsData);
    }

    static private List<FinalizedRunData> runConfigurations(String specPath, int howMany,
            List<RunConfig> configurations, Isolation isolation) {

        // The HashMap uses RunConfig's equals and hashCode, so configurations that compare equal
        // share one skip flag.
        Map<RunConfig, Boolean> failedRunning = new HashMap<>();
        configurations.stream().forEach(con -> failedRunning.put(con, false));

        List<FinalizedRunData> stats = new ArrayList<>();
        // An empty list is rejected before any output or run, so a batch never silently returns no
        // data.
        if (configurations.isEmpty()) {
            throw new IllegalStateException("No configurations to run");
        }
        System.out.println("");
        // iterate over runs
        for (int i = 0; i < howMany; i++) {
            // iterate over configurations
            for (RunConfig config : configurations) {
                // A configuration that timed out is not run again. For example, with howMany = 3,
                // if config A times out in round 1, A contributes one timeout record and each
                // other config contributes three.
                if (Boolean.TRUE.equals(failedRunning.get(config))) {
                    continue;
                }
                try {
                    // Force Java to garbage collect to reduce memory loss
                    // over the executions
                    System.gc();
                    // Run the configuration on the spec and record the stats.
                    FinalizedRunData stat = runConfigurationIsolated(specPath, config, isolation);
                    // Timeout records are added to the results as well, so they appear in the
                    // batch data.
                    stats.add(stat);
                    // Only a timeout marks the configuration for skipping. A thrown exception
                    // leaves the flag false, so that config is tried again next round.
                    if (stat instanceof FinalizedRunDataTimeOut) {
                        failedRunning.put(config, true);
                    }
                } catch (Exception e) {
                    System.out.println("Batch Level - Failed for config: " + config.getID());
                    e.printStackTrace();
                    logFailedSpec(specPath, "Failed for config: " + config.getID() + " - " + e.getMessage());
                    System.out.println("Failed");
                }
            }
        }
        return stats;
    }

    // Appends a line to the failed specs log
    private static void logFailedSpec(String specPath, String reason) {
        // The file is opened in append mode, relative to the working directory, so entries build
        // up across batches and program runs.
        try (PrintWriter out = new PrintWriter(new FileWriter(FAILED_SPECS_LOG, true))) {
            // Only the spec's file name is logged, so specs with the same name in different
            // directories produce the same prefix.
            out.println(Paths.get(specPath).getFileName() + ": " + reason);
        } catch (IOException e) {
            System.err.println("Failed to log failed spec: " + e.getMessage());
        }
    }

    /**
     * Run the configuration on the spec and record the stats.
     * 
     * @param specPath  the path to the spec file
     * @param config    the configuration to run
     * @param isolation how the run is isolated from the current one
     * @return a FinalizedRunData object which contains all of the data about the
     *         run and
     *         its corresponding configuration. The total number of times running
     *         this method
     *         will equal the amount of configurations multiplied by the
     *         paramter howMany
     * @throws Exception
     */
    public static FinalizedRunData runConfigurationIsolated(String specPath, RunConfig config, Isolation isolation)
            throws Exception {
        // NO_ISOLATION runs on the calling thread and ignores processTimeoutSeconds.
        switch (isolation) {
            case NO_ISOLATION:
                SpecRun singleRun = new SpecRun(config);
                return singleRun.run(specPath);
            case PROCESS_ISOLATION:
                return runConfigurationIsolatedProcess(specPath, config);
            case THREAD_ISOLATION:
                return runConfigurationIsolatedThread(specPath, config);
            case PROCESS_ISOLATION_JAR:
                return runConfigurationIsolatedProcessJAR(specPath, config);
            default:
                throw new RuntimeException("Invalid isolation type.");
        }
    }

    private static FinalizedRunData runConfigurationIsolatedProcessJAR(String specPath, RunConfig config)
            throws Exception {
        Path outputFile = Files.createTempFile("isolated-runner-output-", ".txt");
        Path configFile = Files.createTempFile("isolated-runner-config-", ".txt");
        try {
            String serializedConfig = FHelpers.serialize(config);
            // The child IsolatedRunner reads this file, passed as the second program argument
            // after the spec path.
            Files.write(configFile, serializedConfig.getBytes());

            List<String> command = new ArrayList<>();
            command.add("java");
            command.add("-DQuickCore=false");
            command.add("-Dinsert.mode=false");

            // Use JAR file in classpath for the IsolatedRunner
            command.add("-cp");
            // run.jar is resolved against the working directory set below, and "java" is looked up
            // on the PATH rather than taken from the current JVM.
            command.add("run.jar");
            command.add("tau.smlab.syntech.royrun.run.IsolatedRunner");

            command.add(specPath);
            command.add(configFile.toString());
            command.add(outputFile.toString());

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(new File(System.getProperty("user.dir")));
            // The child's stdout and stderr go straight to this process's console, so its messages
            // mix with the parent's.
            pb.inheritIO();
            System.out.println("====New Run");
            Process process = pb.start();
            boolean finished;
            // -1 means wait without limit, so this branch always counts as finished.
            if (processTimeoutSeconds == -1) {
                process.waitFor();
                finished = true;
            } else {
                finished = process.waitFor(processTimeoutSeconds, TimeUnit.SECONDS);
            }

            if (!finished) {
                // A timeout returns a record instead of throwing, which lets runConfigurations
                // flag the config and skip it in later rounds.
                process.destroyForcibly();
                return new FinalizedRunDataTimeOut(config, FHelpers.getFileNameFromPath(specPath));
            }

            int exitCode = process.exitValue();
            if (exitCode != 0) {
                // A nonzero exit becomes an exception that runConfigurations catches and logs. The
                // config is not skipped afterwards.
                throw new RuntimeException("Process exited with error code: " + exitCode);
            }

            String serializedResult = new String(Files.readAllBytes(outputFile));
            // The result is only what the child wrote to outputFile. If the child exits with 0 but
            // wrote nothing, deserialization receives an empty string.
            return FHelpers.deserialize(serializedResult, FinalizedRunData.class);

        } finally {
            try {
                // This cleanup runs on success, timeout and error alike, so temp files do not
                // build up over many runs.
                Files.deleteIfExists(outputFile);
                Files.deleteIfExists(configFile);
            } catch (IOException e) {
                System.err.println("Error cleaning up temporary files: " + e.getMessage());
            }
        }
    }

    private static FinalizedRunData runConfigurationIsolatedProcess(String specPath, RunConfig config) throws Exception {
        Path outputFile = Files.createTempFile("isolated-runner-output-", ".txt");
        Path configFile = Files.createTempFile("isolated-runner-config-", ".txt");
        String serializedConfig = FHelpers.serialize(config);
        Files.write(configFile, serializedConfig.getBytes());

        String javaHome = System.getProperty("java.home");
        // The child uses the same Java installation as the parent, unlike the JAR variant, which
        // uses "java" from the PATH.
        String javaBin = javaHome + File.separator + "bin" + File.separator + "java";
        String classpath = System.getProperty("java.class.path");
        String className = "tau.smlab.syntech.royrun.run.IsolatedRunner";

        List<String> command = new ArrayList<>();
        command.add(javaBin);
        // Add VM options
        command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        command.add("-cp");
        command.add(classpath);
        command.add("-DQuickCore=false");
        command.add("-Dinsert.mode=false");
        command.add(className);
        command.add(specPath);
        command.add(configFile.toString());
        command.add(outputFile.toString());

        ProcessBuilder pb = new ProcessBuilder(command);
        // Make sure the child process has the same working directory
        pb.directory(new File(System.getProperty("user.dir")));
        pb.inheritIO();
        System.out.println("START PROCESSS");
        Process process = pb.start();

        // If the parent JVM shuts down while it is still waiting, this hook kills the child so it
        // does not outlive the batch.
        Thread destroyChild = new Thread(() -> {
            if (process.isAlive()) {
                System.out.println("Parent process is stopping. Destroying child process...");
                process.destroyForcibly();
            }
        });
        Runtime.getRuntime().addShutdownHook(destroyChild);

        try {
            int exitCode;

            if (processTimeoutSeconds == -1) {
                // With no timeout this blocks until the child exits and uses its exit code
                // directly.
                exitCode = process.waitFor();
            } else {
                boolean finished = process.waitFor(processTimeoutSeconds, TimeUnit.SECONDS);
                if (!finished) {
                    process.destroy();
                    return new FinalizedRunDataTimeOut(config, FHelpers.getFileNameFromPath(specPath));
                }
                exitCode = process.exitValue();
            }
            // The hook is removed once the child has exited, so finished runs do not add to the
            // JVM's set of shutdown hooks.
            Runtime.getRuntime().removeShutdownHook(destroyChild);

            // Handle process exit code
            if (exitCode != 0) {
                throw new RuntimeException("Process exited with error code: " + exitCode);
            }

            String serializedResult = new String(Files.readAllBytes(outputFile));
            process.destroy();

            return FHelpers.deserialize(serializedResult, FinalizedRunData.class);
        } finally {
            // Clean up files
            Files.deleteIfExists(outputFile);
            Files.deleteIfExists(configFile);
        }
    }

    public static FinalizedRunData runConfigurationIsolatedThread(String specPath, RunConfig config) throws Exception {
        // The loader is captured on the calling thread so the worker can build its isolated loader
        // over the same classpath.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setPriority(Thread.MAX_PRIORITY);
                return thread;
            }
        });

        try {
            Future<FinalizedRunData> future = executor.submit(() -> {
                // Each run gets a new loader, so the project's classes, including their static
                // state, are loaded fresh for every run.
                URLClassLoader isolatedLoader = createIsolatedClassLoader(originalClassLoader);
                Thread.currentThread().setContextClassLoader(isolatedLoader);

                try {
                    Class<?> specRunClass = isolatedLoader.loadClass(SpecRun.class.getName());
                    // the isolated RunConfig and FinalizedRunData are other classes than ours: both cross serialized
                    Class<?> helpersClass = isolatedLoader.loadClass(FHelpers.class.getName());
                    Class<?> configClass = isolatedLoader.loadClass(RunConfig.class.getName());
                    // The config is serialized with this side's FHelpers and deserialized by the
                    // isolated FHelpers into the isolated RunConfig class. Passing the object
                    // directly would fail, because the two RunConfig classes differ.
                    Object isolatedConfig = helpersClass.getMethod("deserialize", String.class, Class.class).invoke(null, FHelpers.serialize(config), configClass);
                    Object singleRun = specRunClass.getConstructor(configClass).newInstance(isolatedConfig);
                    Object result = specRunClass.getMethod("run", String.class).invoke(singleRun, specPath);
                    // The reverse happens here: the isolated result is serialized inside the
                    // loader and deserialized into this side's FinalizedRunData.
                    return FHelpers.deserialize((String) helpersClass.getMethod("serialize", Object.class).invoke(null, result), FinalizedRunData.class);
                } finally {
                    // The context loader is cleared before the loader is closed, so the worker
                    // thread keeps no reference to the closed loader.
                    Thread.currentThread().setContextClassLoader(null);
                    isolatedLoader.close();
                }
            });

            FinalizedRunData result;

            if (processTimeoutSeconds == -1) {
                result = future.get();
            } else {
                // When the wait runs out, get throws TimeoutException while the worker may still
                // be running.
                result = future.get(processTimeoutSeconds, TimeUnit.SECONDS);
            }

            System.out.println("Finished run for config: " + config.getID());
            return result;
        } catch (TimeoutException e) {
            System.err
                    .println("Run timed out after " + processTimeoutSeconds + " seconds for config: " + config.getID());
            // The worker is not stopped here. The finally block interrupts it through shutdownNow,
            // and a timeout record is returned so the config is skipped later.
            return new FinalizedRunDataTimeOut(config, FHelpers.getFileNameFromPath(specPath));
        } catch (Exception e) {
            System.err.println("Error running configuration: " + config.getID());
            e.printStackTrace();
            // An error inside the worker arrives wrapped in ExecutionException and is rethrown for
            // runConfigurations to log.
            throw e;
        } finally {
            // Ensure all threads are terminated
            executor.shutdownNow();
            // shutdownNow only interrupts the worker. If the run ignores interrupts, this waits up
            // to 60 seconds and then carries on, leaving the thread alive.
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                System.err.println("ExecutorService did not terminate in the specified time.");
            }

            // Clean up
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    private static URLClassLoader createIsolatedClassLoader(ClassLoader parent) {
        List<URL> urls = new ArrayList<>();
        // Since Java 9 the application class loader is not a URLClassLoader, so the classpath is
        // rebuilt from java.class.path.
        if (!(parent instanceof URLClassLoader)) {
            // Add URLs from system properties if parent isn't a URLClassLoader
            String classpath = System.getProperty("java.class.path");
            for (String path : classpath.split(System.getProperty("path.separator"))) {
                try {
                    // A classpath entry that cannot become a URL is logged and left out, and the
                    // loader is built from the remaining entries.
                    urls.add(new File(path).toURI().toURL());
                } catch (Exception e) {
                    System.err.println("Error adding URL to isolated ClassLoader: " + path);
                    e.printStackTrace();
                }
            }
        } else {
            urls.addAll(List.of(((URLClassLoader) parent).getURLs()));
        }

        // the platform loader as parent: the project's classes and libraries are loaded anew from the URLs
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()) {
            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                // Ensure all EMF, Xtext, and related classes are loaded by the parent
                // classloader
                if (name.startsWith("org.eclipse.emf.") ||
                        name.startsWith("org.eclipse.xtext.")) {
                    // EMF and Xtext classes come from the caller's loader, so a single copy of
                    // them is shared with the rest of the program.
                    return parent.loadClass(name);
                }
                // Other names go to the standard delegation: first the platform loader, then this
                // loader's own URLs, so the project's classes get their own copies.
                return super.loadClass(name);
            }

            @Override
            protected String findLibrary(String libname) {
                // a native library belongs to one class loader only, so this one loads its own copy
                for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
                    // mapLibraryName adds the platform prefix and suffix; for example, "foo"
                    // becomes "libfoo.so" on Linux and "foo.dll" on Windows.
                    Path lib = Paths.get(dir, System.mapLibraryName(libname));
                    if (Files.isRegularFile(lib)) {
                        try {
                            // The copy gets a unique temp name starting with "isolated-" and is
                            // deleted when the JVM exits, so one file is left per loaded library
                            // until then.
                            Path copy = Files.createTempFile("isolated-", lib.getFileName().toString());
                            copy.toFile().deleteOnExit();
                            return Files.copy(lib, copy, StandardCopyOption.REPLACE_EXISTING).toString();
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                }
                // Returning null lets the JVM fall back to its default search of
                // java.library.path.
                return null;
            }
        };
    }

    /**
     * These are the ways runConfigurationIsolated can separate a run from the calling code; only
     * the three isolated modes apply the timeout.
     */
    public enum Isolation {
        NO_ISOLATION,
        PROCESS_ISOLATION,
        THREAD_ISOLATION,
        PROCESS_ISOLATION_JAR
    }

    private static List<List<RunConfig>> expandConfigurations(List<RunConfig> configurations, int howMany) {
        List<List<RunConfig>> expandedConfigurations = new ArrayList<>();

        for (RunConfig config : configurations) {
            List<RunConfig> ls = new ArrayList<>();
            for (int i = 0; i < howMany; i++) {
                // Each copy is a separate instance, so the inner list holds howMany distinct
                // objects for the same configuration.
                ls.add(config.copy());
            }
            expandedConfigurations.add(ls);
        }
        return expandedConfigurations;
    }

    @Deprecated
    public static FinalizedBatchData runWithConfigs(String specPath, int howMany, String name,
            List<RunConfig> configurations, Isolation isolation, boolean lean) {
        // Data is collected the same way as in runWithConfigsLean, but it is wrapped in
        // FinalizedBatchData.
        List<FinalizedRunData> runsData = runConfigurations(specPath, howMany, configurations, isolation);

        return new FinalizedBatchData(specPath, FHelpers.readFileContentInHTML(specPath), runsData);
    }

    @Deprecated
    private static List<FinalizedRunData> runConfigurationsProduct(String specPath, int howMany,
            TreeMap<HyperparamAssignments.ConfigHyperparam, Object> optionalAss, String name, Isolation isolation) {
        // Configurations are generated from the hyperparameter assignments. howMany is passed both
        // to generation and to runConfigurations as the number of rounds.
        List<RunConfig> configurations = RunConfig.generateConfigurations(optionalAss, howMany);

        return runConfigurations(specPath, howMany, configurations, isolation);
    }
}
