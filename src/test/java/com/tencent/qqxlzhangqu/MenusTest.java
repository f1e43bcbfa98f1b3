package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menus, panels and dialogs the game opens in the world (form.pack), against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest extends GameTestBase {
    static final int SOFT_LEFT = 1;
    static final int SOFT_RIGHT = 2;
    static final int POUND = 18;
    static final int DOWN = 20;
    static final int OK = 23;
    static final int RIGHT = 22;

    @Before
    public void enterTheWorld() throws Exception {
        startServer("player 123456\nfriend 123456\n");
        startGame();
        fillLogin("player", "123456");
        CGame.postEvent(5, 3, CGame.makeCommand(13, null));
        for (long end = System.currentTimeMillis() + 10000; CGame.gameState != 7 && System.currentTimeMillis() < end;) {
            frame();
        }
        assertEquals(7, CGame.gameState);
        idle();
    }

    /** The next test class starts without this game's scene, character and shortcuts. */
    @Override
    void endGame() {
        CGame.closeMenus();
        CGame.stage = null;
        CGame.player = null;
        Actor.leader = null;
        Animator.resetGame();
    }

    @Override
    void frame() {
        shadowOf(Looper.getMainLooper()).idle();
        CGame.beginFrame();
        game.update();
        CGame.endFrame();
        CGame.paint(canvas);
        game.afterPaint();
    }

    private void key(int code) {
        CGame.keyPressed(code, null);
        frame();
        CGame.keyReleased(code, null);
        frame();
    }

    /** Frames until the server has answered every request. */
    private void idle() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; CGame.isBusy() && System.currentTimeMillis() < end;) {
            frame();
            Thread.sleep(5);
        }
        frame();
    }

    private CMenu menu(int subForm) {
        CForm form = CGame.findForm(1000 + subForm);
        assertNotNull(form);
        return (CMenu) form.getMenuWidget();
    }

    @Test
    public void theLeftSoftKeyOpensTheMainMenuOnceAndItsItemOpensThePanel() throws Exception {
        key(SOFT_LEFT);
        menu(0);
        // the menu takes the key: the world does not open a second menu under it
        assertEquals(1, CGame.formStack.size());
        // back closes it as its right soft key does; in the world with no form open, and over the
        // death notice (no right soft key: only its OK raises the leader), back asks to leave
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frame();
        assertNull(CGame.findForm(1000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        CGame.openDialog(66, null);
        frame();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frame();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNotNull(CGame.findForm(1066));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        CGame.closeForm(66);
        key(SOFT_LEFT);
        // Character, Items, Quests, Team: the fourth item opens the member list
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(OK);
        assertNull(CGame.findForm(1000));
        assertNotNull(CGame.findForm(22));
        // Back (the right soft key) closes it
        key(SOFT_RIGHT);
        assertNull(CGame.findForm(22));
    }

    @Test
    public void menuItemsFollowTheGameState() throws Exception {
        // Storage (item 4) only in a town, Log out (item 7) only with no request pending
        key(SOFT_LEFT);
        CMenu menu = menu(0);
        assertEquals(CGame.isSafeScene(Actor.leader.body.sceneId), menu.getBounds(4) != null);
        assertNotNull(menu.getBounds(7));
        CGame.closeMenus();
        // a team list asked for and not yet answered
        CGame.openScreen(22);
        CGame.openMenu(0, 0, 320);
        assertTrue(CGame.isBusy());
        assertNull(menu(0).getBounds(7));
    }

    @Test
    public void theCharacterPanelShowsWornPiecesAndItsTabBarSwitchesToTheCompanion() throws Exception {
        key(SOFT_LEFT);
        key(OK);
        CForm form = CGame.findForm(12);
        assertNotNull(form);
        frame();
        CWidget worn = form.findWidgetById(50);
        CWidget companion = form.findWidgetById(70);
        assertTrue(!worn.hasFlags(4096) && companion.hasFlags(4096));
        // slot 5 shows the secondary character's piece: with none, one empty slot (painted, no item)
        CGrid slot = (CGrid) form.findWidgetById(63);
        assertEquals(5, slot.getGridType());
        assertNull(slot.getCursorItem());
        // right: the second tab shows the companion's slots in the place of the character's
        key(RIGHT);
        assertEquals(1, ((CTopBar) form.findWidgetById(3)).getSelectedIndex());
        assertTrue(worn.hasFlags(4096) && !companion.hasFlags(4096));
        assertEquals(worn.getX(), companion.getX());
        // the panel around the pages stays
        assertTrue(!form.findWidgetById(10).hasFlags(4096) && !form.findWidgetById(45).hasFlags(4096));
    }

    @Test
    public void aStorageSlotsMenuPutsTheChosenBagItemInAndTakesItOut() throws Exception {
        CGame.openScreen(3);
        idle();
        CWidgetBase herbs = Animator.bagSlots[0];
        assertEquals(herbs, ((CGrid) CGame.getWidget(3, 2)).getCursorItem());
        // OK on the empty first slot: its menu offers Put in (15), not Take out (14)
        key(OK);
        CMenu menu = menu(3);
        assertNull(menu.getBounds(0));
        assertNotNull(menu.getBounds(1));
        key(OK);
        idle();
        assertEquals(herbs.id, Animator.storageSlots[0].id);
        assertNull(Animator.bagSlots[0]);
        // now the slot is filled: Take out brings the herbs back into the bag
        key(OK);
        menu = menu(3);
        assertNotNull(menu.getBounds(0));
        assertNull(menu.getBounds(1));
        key(OK);
        idle();
        assertNull(Animator.storageSlots[0]);
        assertEquals(herbs.id, Animator.bagSlots[0].id);
        assertEquals(5, ((Skill2) Animator.bagSlots[0]).getPoints());
    }

    @Test
    public void theQuestListOpensTheChosenQuestsDetails() throws Exception {
        CGame.openScreen(27);
        frame();
        CList list = (CList) CGame.getWidget(27, 1);
        Mission first = null;
        for (int i = 0; first == null && i < Animator.quests.length; i++) {
            first = Animator.quests[i];
        }
        assertNotNull(first);
        assertNotNull(first.getStateText());                // the row's state column
        assertEquals(0, list.getSelectedIndex());
        // OK on the row: its menu; Details opens the quest's page
        key(OK);
        key(OK);
        CStringItem details = (CStringItem) CGame.getWidget(28, 1);
        assertTrue(details.getCaption().startsWith(first.title));
    }

    @Test
    public void theMemberListShowsTheServersNamesAndItsRowMenuTellsMyRowFromAnothers() throws Exception {
        CGame.openScreen(22);
        idle();
        CList list = (CList) CGame.getWidget(22, 1);
        assertEquals(2, CGame.memberNames.length);
        assertEquals(CGame.player.name, CGame.memberNames[0]);
        // OK on my own row: its menu offers Status (38), not Chat (39)
        key(OK);
        CMenu menu = menu(22);
        assertNotNull(menu.getBounds(0));
        assertNull(menu.getBounds(1));
        CGame.closeMenus();
        frame();
        key(DOWN);
        assertEquals(1, list.getSelectedIndex());
        key(OK);
        menu = menu(22);
        assertNull(menu.getBounds(0));
        assertNotNull(menu.getBounds(1));
        // Chat opens the chat input
        key(OK);
        assertNotNull(CGame.findForm(56));
    }

    @Test
    public void aMemberRowsViewShowsThatPlayersGearReadOnlyAndTheOwnRowsTheOwnGear() throws Exception {
        // the player rides: the mount is worn (special slot 13)
        CGame.executeCommand(new int[] {7, 2}, true);
        idle();
        CGame.openScreen(22);
        idle();
        // my own row: View (the third item) shows my gear in form 81
        key(OK);
        key(DOWN);
        key(OK);
        idle();
        CForm own = CGame.findForm(81);
        assertNotNull(own);
        assertNotNull(((CGrid) own.findWidgetById(63)).getCursorItem());
        CGame.closeForm(81);
        frame();
        // the other row: View shows that player (nothing worn) in form 79
        key(DOWN);
        key(OK);
        key(DOWN);
        key(OK);
        idle();
        CForm other = CGame.findForm(79);
        assertNotNull(other);
        assertEquals(CGame.memberNames[1], other.getAnimatorIn().name);
        assertTrue(((CStringItem) other.findWidgetById(42)).getCaption().startsWith((String) CGame.memberNames[1]));
        assertNull(((CGrid) other.findWidgetById(63)).getCursorItem());
    }

    @Test
    public void aChatLineGoesToTheServerAndItsEchoShowsInTheMessages() throws Exception {
        CGame.openScreen(56);
        frame();
        ((CTextBox) CGame.getWidget(56, 1)).trySetText("hello");
        CGame.postEvent(56, 2, CGame.makeCommand(20, null));
        idle();
        assertEquals("", ((CTextBox) CGame.getWidget(56, 1)).getText());
        // the messages panel (second menu, third item) holds the echoed line
        CGame.closeForm(56);
        key(POUND);
        key(DOWN);
        key(DOWN);
        key(OK);
        assertTrue(((CStringItem) CGame.getWidget(30, 1)).getCaption().contains(CGame.player.name + ": hello"));
    }

    @Test
    public void aDialogsOkRunsItsCommandAndATextDialogShowsItsText() throws Exception {
        CGame.showDialog("t", "x", CGame.makeCommand(2, new int[] {9}), null);
        assertNotNull(CGame.findForm(1001));
        frame();
        // the OK button: its answer (300, 1) runs the command, which opens the status panel
        CGame.postEvent(1, 5, CGame.makeCommand(300, new int[] {1}));
        assertNull(CGame.findForm(1001));
        assertNotNull(CGame.findForm(9));
        // the HUD's help key opens text 792 in the dialog; cancel closes it
        CGame.openDialog(792, null);
        assertEquals(CGame.getString(792), ((CStringItem) CGame.getWidget(1, 2)).getCaption());
        CGame.postEvent(1, 6, CGame.makeCommand(300, new int[] {0}));
        assertNull(CGame.findForm(1001));
    }
}
