// Stand-in for the game server: a player, who sees what is sent to them as printed lines.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final boolean op;
    private int view = 10;
    private int simulation = 10;
    StandInInventory open;

    StandInPlayer(String name, boolean op) {
        this.name = name;
        this.op = op;
        type = EntityType.PLAYER;
    }

    public UUID getUniqueId() {
        // Always the offline-mode UUID from the name, so rejoining under one name keeps the id;
        // online-mode servers use account UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }

    /** An op has every permission; others have none of the plug-in's. */
    public boolean hasPermission(String permission) { return op; }

    public void sendMessage(Component message) {
        System.out.println("[to " + name + "] " + StandInServer.plain(message));
    }

    public void sendActionBar(Component message) {
        System.out.println("[actionbar " + name + "] " + StandInServer.plain(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        System.out.println("[sound " + name + "] " + sound);
    }

    public int getViewDistance() { return view; }

    public void setViewDistance(int distance) {
        view = distance;
        printDistance();
    }

    public int getSimulationDistance() { return simulation; }

    public void setSimulationDistance(int distance) {
        simulation = distance;
        printDistance();
    }

    private void printDistance() {
        System.out.println("[distance " + name + "] view " + view + ", simulation " + simulation);
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) {
        remove();
        ((StandInWorld) to.getWorld()).entities.add(this);
        location = to;
        to.getChunk();
        System.out.println("[teleport " + name + "] " + to.getWorld().getName()
                + " " + to.getX() + " " + to.getY() + " " + to.getZ());
        // Completes at once; Paper's future may complete ticks later, after the target chunk
        // loads.
        return CompletableFuture.completedFuture(true);
    }

    public InventoryView openInventory(Inventory inventory) {
        open = (StandInInventory) inventory;
        open.print(name);
        return () -> inventory;
    }

    public void closeInventory() {
        open = null;
        System.out.println("[menu " + name + "] closed");
    }
}
