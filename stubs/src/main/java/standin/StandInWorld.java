// Stand-in for the game server: a flat world that keeps its entities and the chunks loaded so far.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

final class StandInWorld implements World {
    /** The ground of a flat world: the highest block is at this height everywhere. */
    static final int GROUND = 64;
    private final String name;
    final List<StandInEntity> entities = new ArrayList<>();
    private final Map<List<Integer>, Chunk> chunks = new LinkedHashMap<>();
    StandInWorld(String name) { this.name = name; }

    /** Puts an entity on the ground at block x, z and loads its chunk. */
    void spawn(StandInEntity entity, int x, int z) {
        entity.location = new Location(this, x + 0.5, GROUND + 1, z + 0.5);
        entity.location.getChunk();
        entities.add(entity);
    }

    public String getName() { return name; }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) { if (type.isInstance(e)) out.add(type.cast(e)); }
        return out;
    }

    /**
     * Chunks never unload here, so every chunk ever loaded stays listed, unlike the server, which
     * unloads unused chunks.
     */
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }
    public Chunk getChunkAt(int x, int z) { return chunks.computeIfAbsent(List.of(x, z), k -> new Column(x, z)); }
    public List<Player> getPlayers() { return new ArrayList<>(getEntitiesByClass(Player.class)); }
    public int getHighestBlockYAt(int x, int z) { return GROUND; }

    private final class Column implements Chunk {
        private final int x;
        private final int z;

        Column(int x, int z) {
            this.x = x;
            this.z = z;
        }

        public int getX() { return x; }
        public int getZ() { return z; }
        public World getWorld() { return StandInWorld.this; }

        public Entity[] getEntities() {
            return entities.stream().filter(e -> e.location.getChunk() == this).toArray(Entity[]::new);
        }
    }
}
