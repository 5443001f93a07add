/*
 * Builds the quiz chat command tree and its handlers. register installs identical trees under
 * "crzquiz" and "quiz". The start, stop, force and reload subcommands are limited to sources
 * passing method_9259(2), while stats, top and help are open to every source. Each handler reaches
 * the managers through CRZquizMod.getInstance and replies with text from the config. Handlers
 * return 1 when they act and 0 when they refuse or fail, and that value becomes the Brigadier
 * command result. The bare command sends sources that pass method_43737 but fail the permission
 * check to stats, and every other source to help.
 */
package it.braleren.crzquiz.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import it.braleren.crzquiz.CRZquizMod;
import it.braleren.crzquiz.config.ModConfig;
import it.braleren.crzquiz.managers.StatsManager;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Quiz command handler for Fabric version.
 */
public class QuizCommand {

    /**
     * Registers the command tree under both "crzquiz" and "quiz".
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        registerCommandTree(dispatcher, "crzquiz");
        registerCommandTree(dispatcher, "quiz");
    }

    private static void registerCommandTree(CommandDispatcher<class_2168> dispatcher, String name) {
        // Each requires filter applies to its own literal only, so restricted subcommands are
        // rejected for other sources while the root and the open subcommands stay usable.
        dispatcher.register(
                class_2170.method_9247(name)
                        .executes(QuizCommand::handleDefault)
                        .then(class_2170.method_9247("start")
                                .requires(source -> source.method_9259(2))
                                .executes(QuizCommand::handleStart))
                        .then(class_2170.method_9247("stop")
                                .requires(source -> source.method_9259(2))
                                .executes(QuizCommand::handleStop))
                        .then(class_2170.method_9247("force")
                                .requires(source -> source.method_9259(2))
                                .executes(QuizCommand::handleForce))
                        .then(class_2170.method_9247("reload")
                                .requires(source -> source.method_9259(2))
                                .executes(QuizCommand::handleReload))
                        .then(class_2170.method_9247("stats")
                                .executes(QuizCommand::handleStats))
                        .then(class_2170.method_9247("top")
                                .executes(QuizCommand::handleTop))
                        .then(class_2170.method_9247("help")
                                .executes(QuizCommand::handleHelp))
        );
    }

    private static int handleDefault(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        // Example: a source where method_43737 is true and method_9259(2) is false gets its stats;
        // a source that passes the permission check gets help instead.
        if (source.method_43737() && !source.method_9259(2)) {
            return handleStats(ctx);
        }
        return handleHelp(ctx);
    }

    private static int handleStart(CommandContext<class_2168> ctx) {
        CRZquizMod mod = CRZquizMod.getInstance();
        class_2168 source = ctx.getSource();

        // Starting twice is refused with quiz-already-active and result 0, so start() only runs
        // when the quiz is not already running.
        if (mod.getQuizManager().isRunning()) {
            source.method_45068(class_2561.method_43470(mod.getConfig().getMessage("quiz-already-active")));
            return 0;
        }

        mod.getQuizManager().start();
        source.method_45068(class_2561.method_43470(mod.getConfig().getMessage("quiz-started")));
        return 1;
    }

    private static int handleStop(CommandContext<class_2168> ctx) {
        CRZquizMod mod = CRZquizMod.getInstance();
        class_2168 source = ctx.getSource();

        // Stopping is refused with result 0 when nothing is running.
        if (!mod.getQuizManager().isRunning()) {
            source.method_45068(class_2561.method_43470(mod.getConfig().getMessage("quiz-not-active")));
            return 0;
        }

        mod.getQuizManager().stop();
        source.method_45068(class_2561.method_43470(mod.getConfig().getMessage("quiz-stopped")));
        return 1;
    }

    private static int handleForce(CommandContext<class_2168> ctx) {
        CRZquizMod mod = CRZquizMod.getInstance();
        class_2168 source = ctx.getSource();

        // forceStart is only called once the quiz is running; otherwise the sender is told
        // start-first.
        if (!mod.getQuizManager().isRunning()) {
            source.method_45068(class_2561.method_43470(mod.getConfig().getMessage("start-first")));
            return 0;
        }

        mod.getQuizManager().forceStart();
        source.method_45068(class_2561.method_43470(mod.getConfig().getMessage("quiz-forced")));
        return 1;
    }

    private static int handleReload(CommandContext<class_2168> ctx) {
        CRZquizMod mod = CRZquizMod.getInstance();
        class_2168 source = ctx.getSource();

        // Any exception from the reload is caught, and its message is appended to the reload-error
        // text. The command returns 1 in both cases.
        try {
            mod.reloadAllConfigs();
            source.method_45068(class_2561.method_43470(mod.getConfig().getMessage("config-reloaded")));
        } catch (Exception e) {
            source.method_45068(class_2561.method_43470(
                    mod.getConfig().getMessage("reload-error") + e.getMessage()));
        }
        return 1;
    }

    private static int handleStats(CommandContext<class_2168> ctx) {
        CRZquizMod mod = CRZquizMod.getInstance();
        class_2168 source = ctx.getSource();

        // Sources failing method_43737 are refused with players-only before method_9207 is
        // reached.
        if (!source.method_43737()) {
            source.method_45068(class_2561.method_43470(mod.getConfig().getMessage("players-only")));
            return 0;
        }

        // Any exception from fetching the player or formatting the stats is turned into the
        // player-error reply and result 0.
        try {
            class_3222 player = source.method_9207();
            String[] stats = mod.getStatsManager().getFormattedStats(player.method_5667());
            // The formatted stats arrive as separate lines, each sent as its own message to the
            // player.
            for (String line : stats) {
                player.method_43496(class_2561.method_43470(line));
            }
            return 1;
        } catch (Exception e) {
            source.method_45068(class_2561.method_43470(mod.getConfig().getMessage("player-error")));
            return 0;
        }
    }

    private static int handleTop(CommandContext<class_2168> ctx) {
        CRZquizMod mod = CRZquizMod.getInstance();
        class_2168 source = ctx.getSource();

        // The list is capped at ten entries; an empty list results only in the header and
        // top-empty.
        List<StatsManager.TopPlayer> topPlayers = mod.getStatsManager().getTopPlayers(10);

        source.method_45068(class_2561.method_43470(mod.getConfig().getMessageRaw("top-header")));

        if (topPlayers.isEmpty()) {
            source.method_45068(class_2561.method_43470(mod.getConfig().getMessageRaw("top-empty")));
            return 1;
        }

        int position = 1;
        for (StatsManager.TopPlayer player : topPlayers) {
            // Positions 1 to 3 get a § colour code and a medal glyph; from position 4 onward the
            // label is §8 followed by "#" and the position, such as "§8#4".
            String medal = switch (position) {
                case 1 -> "§6🥇";
                case 2 -> "§7🥈";
                case 3 -> "§c🥉";
                default -> "§8#" + position;
            };

            // Each placeholder is replaced literally in the top-entry template; accuracy is
            // formatted with one decimal and a percent sign, so 87.46 becomes "87.5%".
            String message = mod.getConfig().getMessageRaw("top-entry")
                    .replace("{medal}", medal)
                    .replace("{name}", player.name)
                    .replace("{correct}", String.valueOf(player.correct))
                    .replace("{accuracy}", String.format("%.1f%%", player.getAccuracy()));

            source.method_45068(class_2561.method_43470(message));
            position++;
        }

        return 1;
    }

    private static int handleHelp(CommandContext<class_2168> ctx) {
        CRZquizMod mod = CRZquizMod.getInstance();
        class_2168 source = ctx.getSource();

        source.method_45068(class_2561.method_43470(mod.getConfig().getMessageRaw("help-header")));

        // The admin help lines are shown only to sources passing the same method_9259(2) check
        // that guards those subcommands.
        if (source.method_9259(2)) {
            source.method_45068(class_2561.method_43470(mod.getConfig().getMessageRaw("help-start")));
            source.method_45068(class_2561.method_43470(mod.getConfig().getMessageRaw("help-stop")));
            source.method_45068(class_2561.method_43470(mod.getConfig().getMessageRaw("help-force")));
            source.method_45068(class_2561.method_43470(mod.getConfig().getMessageRaw("help-reload")));
        }

        source.method_45068(class_2561.method_43470(mod.getConfig().getMessageRaw("help-stats")));
        source.method_45068(class_2561.method_43470(mod.getConfig().getMessageRaw("help-top")));
        source.method_45068(class_2561.method_43470(ModConfig.colorize("")));
        source.method_45068(class_2561.method_43470(mod.getConfig().getMessageRaw("help-answer")));

        return 1;
    }
}
