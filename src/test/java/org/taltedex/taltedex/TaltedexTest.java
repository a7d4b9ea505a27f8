package org.taltedex.taltedex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the plug-in through the server stand-in, loaded from the class path as the host loads it.
class TaltedexTest {
    /**
     * JUnit gives each test a new empty folder, which the server uses as its world container, so
     * no test sees another's worlds or plug-in files.
     */
    @TempDir
    File dir;
    /**
     * Collects everything the server prints, across restarts too; run reads it from an offset, and
     * start returns all of it.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private Server server;

    private String start() throws Exception {
        // The test's class loader is passed so the plug-in and its plugin.yml come from the test
        // class path; autoflush puts each printed line in the log at once.
        server = Server.start(dir, getClass().getClassLoader(), new PrintStream(log, true, UTF_8));
        return log.toString(UTF_8);
    }

    // Runs console lines and returns what they printed.
    private String run(String... lines) {
        int from = log.toString(UTF_8).length();
        for (String line : lines) server.run(line);
        return log.toString(UTF_8).substring(from);
    }

    private String config(String yaml) throws IOException {
        // The file is replaced whole, so any key not written here is absent from it.
        Files.writeString(path("plugins/TalteDex/config.yml"), yaml);
        return run("/smp reload");
    }

    private Path path(String name) { return dir.toPath().resolve(name); }
    private String data() throws IOException { return Files.readString(path("plugins/TalteDex/smp-data.yml")); }
    /**
     * Throws NullPointerException if the player is not online.
     */
    private String worldOf(String player) { return Bukkit.getPlayerExact(player).getWorld().getName(); }

    @Test
    void startAndStopKeepStateAndRecreateMissingLink() throws Exception {
        assertTrue(start().contains("TalteDex enabled. Worlds tracked=0"));
        assertTrue(Files.isRegularFile(path("plugins/TalteDex/config.yml")));
        assertTrue(Files.isDirectory(path("SMPWORLDS")));
        run("join alice", "join bob", "alice /smp create", "alice /smp invite bob", "alice /smp open", "alice /smp leave");
        // The data file is deleted while running, so the state seen after restart depends on what
        // the plug-in writes as it stops.
        Files.delete(path("plugins/TalteDex/smp-data.yml"));
        server.stop();
        // Files.delete removes only the link, not the folder under SMPWORLDS, so the second start
        // has to make the link again.
        Files.delete(path("smp_alice"));

        assertTrue(start().contains("Worlds tracked=1"));
        assertTrue(Files.isSymbolicLink(path("smp_alice")));
        // The tracked world is not loaded at start; it is loaded when bob joins it below.
        assertNull(Bukkit.getWorld("smp_alice"));
        String info = run("join alice", "join bob", "alice /smp info");
        assertTrue(info.contains("Owner: alice") && info.contains("Open: true") && info.contains("Invited: bob"), info);
        run("bob /smp join smp_alice");
        assertEquals("smp_alice", worldOf("bob"));
    }

    @Test
    void createStoresWorldInRootBehindLink() throws Exception {
        start();
        // Messages to a player appear in the log prefixed with the player's name in brackets.
        assertTrue(run("join alice", "alice /smp create").contains("[alice] World created: smp_alice"));
        assertTrue(Files.isSymbolicLink(path("smp_alice")));
        // isSameFile follows the link, so this checks that the link points at the folder in
        // SMPWORLDS.
        assertTrue(Files.isSameFile(path("smp_alice"), path("SMPWORLDS/smp_alice")));
        assertEquals("smp_alice", worldOf("alice"));
        assertTrue(run("list").contains("size=1000.0 warning=10 rules={spawnRadius=0}"));
        assertTrue(data().contains("smp_alice"));
    }

    @Test
    void createNamesAndLimits() throws Exception {
        start();
        run("op alice", "join alice", "join bob");
        // Example: 'Foo!!Bar' becomes 'foo_bar', in lower case with the two symbols turned into
        // one underscore.
        assertTrue(run("bob /smp create Foo!!Bar").contains("World created: foo_bar"));
        // bob is not an operator, so his first world already reaches the limit of one.
        assertTrue(run("bob /smp create other").contains("You already host 1 world(s). Limit: 1"));
        assertTrue(run("alice /smp create foo_bar").contains("World already exists: foo_bar"));
        // plugins is an existing folder in the container, so its name counts as taken.
        assertTrue(run("alice /smp create plugins").contains("World already exists: plugins"));
        // As an operator, alice passes the per-player limit, and her second default name gets a
        // number.
        run("alice /smp create", "alice /smp create");
        assertNotNull(Bukkit.getWorld("smp_alice2"));
        config("max-worlds-total: 3\n");
        // foo_bar, smp_alice and smp_alice2 make 3 of 3, so carol, who is not an operator, is
        // refused while alice still creates one.
        assertTrue(run("join carol", "carol /smp create").contains("Server world limit reached (3/3)."));
        assertTrue(run("alice /smp create").contains("World created: smp_alice3"));
    }

    @Test
    void inviteAndUninvite() throws Exception {
        start();
        run("join alice", "join bob", "alice /smp create");
        assertTrue(run("alice /smp invite bob").contains("Invited bob to smp_alice"));
        // The data file stores the invited player's offline-mode UUID.
        assertTrue(data().contains(Server.uuidOf("bob").toString()));
        assertTrue(run("alice /smp invite bob").contains("Already invited."));
        assertTrue(run("alice /smp uninvite bob").contains("Removed invite for bob from smp_alice"));
        assertTrue(run("alice /smp uninvite bob").contains("They weren't invited."));
        assertTrue(run("alice /smp invite").contains("Usage: /smp invite <player> [world]"));
    }

    @Test
    void openCloseAndLeave() throws Exception {
        start();
        run("join alice", "join bob", "alice /smp create");
        // A player name finds that host's world; a new world is closed, so bob needs an invite.
        assertTrue(run("bob /smp join alice").contains("You are not invited to smp_alice"));
        assertTrue(run("alice /smp open").contains("Opened smp_alice to public."));
        run("bob /smp join alice");
        assertEquals("smp_alice", worldOf("bob"));
        assertTrue(run("bob /smp leave").contains("Returned to world"));
        assertEquals("world", worldOf("bob"));
        run("alice /smp close");
        assertTrue(data().contains("open: false"));
        assertTrue(run("bob /smp join alice").contains("You are not invited to smp_alice"));
    }

    @Test
    void joinPrefersWorldNameAndNeedsOneWorldPerHost() throws Exception {
        start();
        // alice is an operator, so she may name a world bob; bob then makes smp_bob.
        run("op alice", "join alice", "join bob", "join carol", "alice /smp create bob", "bob /smp create", "alice /smp leave");
        // A world named bob wins over the host named bob; the spawn 0.5,-60.0,0.5 is the block
        // centre one above the grass top at -61.
        assertTrue(run("alice /smp join bob", "list").contains("alice at bob 0.5,-60.0,0.5"));
        run("alice /smp join smp_bob");
        assertEquals("smp_bob", worldOf("alice"));
        run("alice /smp create two");
        // alice now hosts the worlds bob and two, so her name alone does not pick a world.
        assertTrue(run("carol /smp join alice").contains("That host has multiple worlds"));
        assertTrue(run("carol /smp join nobody").contains("No SMP world found for 'nobody'."));
    }

    @Test
    void infoListsInvitesSortedAndSeveralWorldsMustBeNamed() throws Exception {
        start();
        run("op alice", "join alice", "join tom", "join bob", "alice /smp create one", "alice /smp create two");
        assertTrue(run("alice /smp invite bob").contains("You host multiple worlds"));
        run("alice /smp invite tom two", "alice /smp invite bob two");
        // Invites are listed in name order, although tom was invited first.
        assertTrue(run("alice /smp info two").contains("Invited: bob, tom"));
        assertTrue(run("alice /smp info one").contains("Invited: (none)"));
    }

    @Test
    void deleteMovesPlayersOutAndRemovesStorage() throws Exception {
        start();
        run("join alice", "join bob", "op carol", "join carol", "alice /smp create", "alice /smp open", "bob /smp join alice");
        assertTrue(run("bob /smp delete smp_alice").contains("You are not the owner of smp_alice"));
        assertTrue(run("alice /smp delete").contains("Deleted world smp_alice"));
        // Players inside are moved to the main world before the world is removed.
        assertEquals("world", worldOf("bob"));
        assertNull(Bukkit.getWorld("smp_alice"));
        // NOFOLLOW_LINKS makes a dangling link count as existing, so the link itself must be gone.
        assertFalse(Files.exists(path("smp_alice"), LinkOption.NOFOLLOW_LINKS));
        assertFalse(Files.exists(path("SMPWORLDS/smp_alice")));
        assertFalse(data().contains("smp_alice"));
        assertTrue(run("bob /smp create", "carol /smp delete smp_bob").contains("Deleted world smp_bob"));
    }

    @Test
    void reloadReappliesBorderWithinItsBounds() throws Exception {
        start();
        run("join alice", "alice /smp create");
        // Example: diameter 10 is raised to 16 and warning 50 is lowered to 7 when they are
        // reapplied to the loaded world.
        assertTrue(config("world-border-diameter: 10\nworld-border-warning: 50\n").contains("Config reloaded."));
        assertTrue(run("list").contains("size=16.0 warning=7"));
    }

    @Test
    void trackedWorldGetsBorderWhenItLoads() throws Exception {
        start();
        run("join alice", "alice /smp create", "alice /smp leave");
        Bukkit.unloadWorld(Bukkit.getWorld("smp_alice"), true);
        config("world-border-diameter: 200\n");
        // Loading fires WorldLoadEvent, which is where the plug-in applies the diameter of 200 set
        // while the world was unloaded.
        Bukkit.createWorld(new WorldCreator("smp_alice"));
        assertTrue(run("list").contains("size=200.0 warning=10"));
        Bukkit.unloadWorld(Bukkit.getWorld("smp_alice"), true);
        config("world-border-enabled: false\nworld-border-diameter: 200\n");
        Bukkit.createWorld(new WorldCreator("smp_alice"));
        assertFalse(run("list").contains("size=200.0"));
    }

    @Test
    void psgamemodeByOwnerAndItsRefusals() throws Exception {
        start();
        run("join alice", "join bob", "join carol", "alice /smp create", "alice /smp invite bob", "bob /smp join alice");
        // 'c' selects creative; both the owner and the target get a message.
        String out = run("alice /psgamemode c bob");
        assertTrue(out.contains("[alice] Set bob's gamemode to creative") && out.contains("[bob] Your gamemode was set to creative by alice"), out);
        assertTrue(run("list").contains("bob at smp_alice 0.5,-60.0,0.5 CREATIVE"));
        assertTrue(run("bob /psgamemode s").contains("Only the owner can use /psgamemode in this world."));
        assertTrue(run("carol /psgamemode s").contains("You must be in an SMP world to use this."));
        assertTrue(run("alice /psgamemode x").contains("Invalid mode."));
        assertTrue(run("alice /psgamemode s carol").contains("Target must be in your SMP world."));
        assertTrue(run("alice /psgamemode s dave").contains("Player not online: dave"));
    }

    @Test
    void teleportAndPortalNeedAccess() throws Exception {
        start();
        run("join alice", "join bob", "alice /smp create", "bob /smp create");
        assertTrue(run("portal bob smp_alice").contains("[bob] You are not invited to smp_alice"));
        // A plain teleport into the world is refused too, returning false and leaving bob where he
        // was.
        assertFalse(Bukkit.getPlayerExact("bob").teleport(Bukkit.getWorld("smp_alice").getSpawnLocation()));
        assertEquals("smp_bob", worldOf("bob"));
        run("alice /smp invite bob", "portal bob smp_alice");
        assertEquals("smp_alice", worldOf("bob"));
    }

    @Test
    void playerWithoutAccessIsSentToMainWorldNextTick() throws Exception {
        start();
        run("join alice", "join bob", "alice /smp create", "alice /smp invite bob", "bob /smp join alice", "alice /smp uninvite bob");
        Player bob = Bukkit.getPlayerExact("bob");
        // The event is fired directly; the plug-in moves bob on a later tick, not during the
        // event.
        server.getPluginManager().callEvent(new PlayerChangedWorldEvent(bob));
        assertEquals("smp_alice", worldOf("bob"));
        // Each console line runs one tick, which carries out the move.
        run("list");
        assertEquals("world", worldOf("bob"));
        // Joining straight into the world without access also ends in the main world by the end of
        // that line's tick.
        run("join bob smp_alice");
        assertEquals("world", worldOf("bob"));
    }

    @Test
    void respawnInSmpWorldGoesToSafeSpot() throws Exception {
        start();
        assertTrue(run("join alice", "alice /smp create", "respawn alice", "list").contains("alice at smp_alice 0.5,-60.0,0.5"));
    }

    @Test
    void mistakesGetTheirMessages() throws Exception {
        start();
        run("join bob");
        assertTrue(run("bob /smp").contains("Usage: /smp <create|invite"));
        assertTrue(run("bob /smp fly").contains("Unknown subcommand."));
        // bob is not an operator, so he lacks the reload permission.
        assertTrue(run("bob /smp reload").contains("You don't have permission."));
        // A line without a player name runs as the console.
        assertTrue(run("/smp create").contains("Players only."));
        assertTrue(run("bob /smp info nowhere").contains("Not an SMP world: nowhere"));
    }
}
