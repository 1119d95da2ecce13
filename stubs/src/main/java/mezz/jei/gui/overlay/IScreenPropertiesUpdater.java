// Stand-in for JEI's updater of the screen properties it lays its overlay out by.
package mezz.jei.gui.overlay;

public interface IScreenPropertiesUpdater {
    void forceUpdate();
}
