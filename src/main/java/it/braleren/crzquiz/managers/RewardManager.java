package it.braleren.crzquiz.managers;

import it.braleren.crzquiz.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Manages rewards distribution with anti-dupe protection
 */
public class RewardManager {
    private final Logger logger;
    private final ModConfig config;
    private final Random random;
    
    // ANTI-DUPE: Track last reward time per player
    private final Map<UUID, Long> lastRewardTime;
    
    // ANTI-DUPE: Track active reward transactions
    private final Map<String, Long> activeTransactions;

    public RewardManager(Logger logger, ModConfig config) {
        this.logger = logger;
        this.config = config;
        this.random = new Random();
        this.lastRewardTime = new ConcurrentHashMap<>();
        this.activeTransactions = new ConcurrentHashMap<>();
    }

    /**
     * Gives rewards to a player
     * Uses only the give command
     */
    public void giveRewards(class_3222 player, String difficulty, MinecraftServer server) {
        UUID playerId = player.method_5667();
        // The id is the player plus the current millisecond, so only two calls within the same
        // millisecond produce the same id.
        String transactionId = playerId + "-" + System.currentTimeMillis();
        
        // ANTI-DUPE: Get cooldown from config
        int cooldownSeconds = config.getInt("security.cooldown-seconds", 3);
        
        // ANTI-DUPE: Clean old transactions
        cleanup();
        
        // ANTI-DUPE: Check cooldown
        Long lastTime = lastRewardTime.get(playerId);
        if (lastTime != null) {
            // Integer division truncates. For example, 2999 ms gives 2, which is still below the
            // default cooldown of 3.
            long elapsed = (System.currentTimeMillis() - lastTime) / 1000;
            if (elapsed < cooldownSeconds) {
                logger.warn("[ANTI-DUPE] Cooldown active for " + player.method_5477().getString() + " (" + elapsed + "/" + cooldownSeconds + "s)");
                return;
            }
        }
        
        // ANTI-DUPE: Check active transaction
        if (config.getBoolean("security.use-transaction-id", true)) {
            if (activeTransactions.containsKey(transactionId)) {
                logger.warn("[ANTI-DUPE] Duplicate transaction for " + player.method_5477().getString());
                return;
            }
            activeTransactions.put(transactionId, System.currentTimeMillis());
        }
        
        // ANTI-DUPE: Mark reward time
        lastRewardTime.put(playerId, System.currentTimeMillis());
        
        // List of given rewards
        List<String> rewardsList = new ArrayList<>();
        
        // Give Rare Candy (chance from config)
        if (shouldGiveRareCandy()) {
            int amount = config.getInt("rewards.rare-candy-amount", 1);
            if (giveItemViaCommand(player, "cobblemon:rare_candy", amount, server)) {
                rewardsList.add(amount + "x " + config.getMessageRaw("reward-rare-candy"));
            }
        }
        
        // Give Ancient Coins (chance from config)
        if (shouldGiveAncientCoins()) {
            int min = config.getInt("rewards.ancient-coin-min", 1);
            int max = config.getInt("rewards.ancient-coin-max", 64);
            // Both ends of the range are inclusive. With min 1 and max 64, nextInt(64) gives
            // 0..63, so the amount is 1..64.
            int amount = min + random.nextInt(max - min + 1);
            if (giveItemViaCommand(player, "cobblemon:relic_coin", amount, server)) {
                rewardsList.add(amount + "x " + config.getMessageRaw("reward-ancient-coins"));
            }
        }
        
        // Give Pokeball (weighted random from config)
        PokeballReward pokeball = selectRandomPokeball();
        if (pokeball != null && giveItemViaCommand(player, pokeball.type, pokeball.amount, server)) {
            rewardsList.add(pokeball.amount + "x " + formatName(pokeball.type));
        }
        
        // Send reward message
        if (!rewardsList.isEmpty()) {
            String rewardsStr = String.join(", ", rewardsList);
            String msg = config.getMessage("reward-received").replace("{rewards}", rewardsStr);
            player.method_43496(class_2561.method_43470(msg));
        }
        
        // ANTI-DUPE: Cleanup old entries
        cleanup();
    }

    /**
     * Checks if player should receive Rare Candy
     */
    private boolean shouldGiveRareCandy() {
        int chance = config.getInt("rewards.rare-candy-chance", 10);
        // The chance is a percentage. A value of 10 passes for rolls 0..9; 0 or less never passes,
        // and 100 or more always passes.
        return random.nextInt(100) < chance;
    }

    /**
     * Checks if player should receive Ancient Coins
     */
    private boolean shouldGiveAncientCoins() {
        int chance = config.getInt("rewards.ancient-coin-chance", 10);
        return random.nextInt(100) < chance;
    }

    /**
     * Selects a random Pokeball type based on configured weights
     */
    private PokeballReward selectRandomPokeball() {
        List<ModConfig.PokeballEntry> configs = config.getPokeballs();
        
        // Calculate total weight
        int totalWeight = 0;
        for (ModConfig.PokeballEntry entry : configs) {
            totalWeight += entry.weight;
        }
        
        // An empty list or all-zero weights gives the fixed fallback of 3 poke balls.
        if (totalWeight == 0) {
            return new PokeballReward("poke_ball", 3); // Fallback
        }
        
        // Weighted random selection
        int roll = random.nextInt(totalWeight);
        int currentWeight = 0;
        
        for (ModConfig.PokeballEntry entry : configs) {
            currentWeight += entry.weight;
            if (roll < currentWeight) {
                int amount = entry.min + random.nextInt(entry.max - entry.min + 1);
                return new PokeballReward(entry.type, amount);
            }
        }
        
        return new PokeballReward("poke_ball", 3); // Fallback
    }

    /**
     * Gives item using ONLY command - NO manual insertion
     */
    private boolean giveItemViaCommand(class_3222 player, String itemId, int amount, MinecraftServer server) {
        try {
            // Normalize item ID
            if (!itemId.contains(":")) {
                // Bare ids get the cobblemon namespace added.
                itemId = "cobblemon:" + itemId;
            }
            
            // Execute give command targeting the player by name
            String playerName = player.method_7334().getName();
            // The player is targeted by name, not by id.
            String command = "give " + playerName + " " + itemId + " " + amount;
            
            logger.info("[REWARD] Executing command: " + command);
            
            // Execute via command manager with the server as source
            server.method_3734().method_44252(
                server.method_3739(), 
                command
            );
            
            // This returns true once the command is dispatched. The command's own result is not
            // inspected.
            return true;
        } catch (Exception e) {
            logger.error("[REWARD] Error during give: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Formats item ID for display
     */
    private String formatName(String itemId) {
        // Remove namespace prefix if present
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        // Replace underscores with spaces and capitalize
        String[] words = itemId.split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(Character.toUpperCase(word.charAt(0)));
            result.append(word.substring(1).toLowerCase());
        }
        return result.toString();
    }
    
    /**
     * ANTI-DUPE: Cleanup old entries
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        // Entries older than one minute are removed from both maps.
        long maxAge = 60000; // 1 minute
        
        lastRewardTime.entrySet().removeIf(e -> (now - e.getValue()) > maxAge);
        activeTransactions.entrySet().removeIf(e -> (now - e.getValue()) > maxAge);
    }

    /**
     * Helper class for Pokeball rewards
     */
    private static class PokeballReward {
        /**
         * amount is already resolved from the entry's min..max range when this object is built.
         */
        final String type;
        final int amount;
        
        PokeballReward(String type, int amount) {
            this.type = type;
            this.amount = amount;
        }
    }
}
