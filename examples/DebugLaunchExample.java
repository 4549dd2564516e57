import com.zalvolin.debug.server.DebugLaunchPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.config.OS;
import org.robovm.compiler.plugin.LaunchPlugin;
import org.robovm.compiler.target.LaunchParameters;

/**
 * Does the compiler host's part of a debug launch on this machine, and no more: a Config with
 * debug on and the debug: plug-in arguments from the command line, the launch plug-in that the
 * host finds, and the stand-in app (stubs/HooksApp.java) launched with the launch arguments.
 * The other arguments go to the app.
 */
public class DebugLaunchExample {

    /**
     * The host's own builder; Config.build() needs the host's native LLVM library and an installed
     * home, so the config is used unbuilt.
     */
    static class HostConfigBuilder extends Config.Builder {
        /**
         * The builder's own config as it stands, with none of build()'s work done on it.
         */
        Config unbuilt() {
            return config;
        }
    }

    public static void main(String[] args) throws Exception {
        File tmp = Files.createTempDirectory("debug-launch").toFile();
        HostConfigBuilder builder = new HostConfigBuilder();
        builder.debug(true).os(OS.linux).arch(Arch.x86_64).tmpDir(tmp).installDir(tmp).executableName("HooksApp")
                .addClasspathEntry(new File("stubs"));
        LaunchParameters launchParameters = new LaunchParameters();
        List<String> appArgs = new ArrayList<>();
        for (String arg : args) {
            // Only arguments with the debug: prefix become plug-in arguments; the rest go to the
            // app, in their order.
            if (arg.startsWith("debug:")) {
                builder.addPluginArgument(arg);
            } else {
                appArgs.add(arg);
            }
        }
        launchParameters.setArguments(appArgs);
        Config config = builder.unbuilt();
        LaunchPlugin plugin = null;
        // If several launch plug-ins are DebugLaunchPlugins, the last one wins; with none, plugin
        // stays null and beforeLaunch throws NullPointerException.
        for (LaunchPlugin launchPlugin : config.getLaunchPlugins()) {
            if (launchPlugin instanceof DebugLaunchPlugin) {
                plugin = launchPlugin;
            }
        }

        // The launch arguments are read only after beforeLaunch, so whatever it leaves in them
        // reaches the app.
        plugin.beforeLaunch(config, launchParameters);
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/HooksApp.java"));
        command.addAll(launchParameters.getArguments());
        System.out.println("Launching " + command);
        Process app = new ProcessBuilder(command).inheritIO().start();
        // cleanup comes only after waitFor, once the app has exited.
        plugin.afterLaunch(config, launchParameters, app);
        System.out.println("The app exited with " + app.waitFor());
        plugin.cleanup();
    }
}
