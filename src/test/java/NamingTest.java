import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * A new game names the starter through InputForm before the first walk.
 */
public class NamingTest {
    @Test
    public void aBadCharacterAlertsAndAGoodNameNamesThePet() throws Exception {
        Emulator.start();
        InputForm form = (InputForm) Emulator.waitFor(InputForm.class, 30000);
        assertEquals("宝宝龙", form.textField.getString());
        form.textField.setString("小龙!");
        Emulator.tap(-7, 100); // 确定
        Emulator.waitFor(Alert.class, 10000);
        Emulator.tap(-7, 100); // OK dismisses the alert, which returns to the form
        Emulator.waitFor(InputForm.class, 10000);
        assertEquals("宝宝龙", BattleScreen.party[0].monsterName);
        form.textField.setString("小龙2");
        Emulator.tap(-7, 100);
        Emulator.waitFor(GameCanvas.class, 10000);
        assertEquals("小龙2", BattleScreen.party[0].monsterName);
        // a digits form, and a form shorter than its hint, open empty
        assertEquals("", new InputForm("", "", 6, InputForm.TYPE_DIGITS, GP.display, null).textField.getString());
        assertEquals("", new InputForm("", "", 2, InputForm.TYPE_CHINESE_ALNUM, GP.display, null).textField.getString());
    }
}
