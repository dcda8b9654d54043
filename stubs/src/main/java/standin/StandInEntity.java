// Stand-in for the game server: an entity with the state that the plug-in reads, and a subclass for each kind.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Tameable;

class StandInEntity implements Entity {
    private final UUID id = UUID.randomUUID();
    final List<Entity> passengers = new ArrayList<>();
    EntityType type;
    Location location;
    Component name;
    boolean leashed;
    boolean tamed;
    int ticksLived;

    /** A new entity of a summonable type, as the console's summon command makes it. */
    static StandInEntity of(EntityType type) {
        StandInEntity e = switch (type) {
            case ZOMBIE, SKELETON, CREEPER, ZOMBIE_VILLAGER -> new Monster();
            case WITHER -> new Wither();
            case COW, SHEEP, PIG -> new Animal();
            case WOLF -> new Pet();
            case VILLAGER -> new Villager();
            case ITEM -> new Dropped();
            // Other types throw here, though the game can summon many of them.
            default -> throw new IllegalArgumentException("cannot summon " + type);
        };
        e.type = type;
        return e;
    }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public Component customName() { return name; }
    public List<Entity> getPassengers() { return passengers; }
    public int getTicksLived() { return ticksLived; }
    public void remove() { ((StandInWorld) getWorld()).entities.remove(this); }
    /**
     * Always the type key, such as zombie; the server's getName gives the custom name when one is
     * set.
     */
    public String getName() { return type.getKey().getKey(); }
    public boolean hasPermission(String permission) { return false; }
    public boolean isLeashed() { return leashed; }
    public boolean isTamed() { return tamed; }

    static final class Monster extends StandInEntity implements Mob, Enemy {
    }

    static final class Wither extends StandInEntity implements Mob, Enemy, Boss {
    }

    static final class Animal extends StandInEntity implements Animals {
    }

    static final class Pet extends StandInEntity implements Tameable {
    }

    static final class Villager extends StandInEntity implements Mob {
    }

    static final class Dropped extends StandInEntity implements Item {
    }
}
