/*
 * Moves a component so its preferred-size box is centred on the screen; for example, width 400 on
 * a 1920-wide screen gives x = 960 - 200 = 760.
 */
package com.lorlevik.integrity.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

public class Centralizer
{
    public static void centralize(Component c)
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension compSize = c.getPreferredSize();
        c.setLocation((screenSize.width / 2) - (compSize.width / 2),
                      (screenSize.height / 2) - (compSize.height / 2));
    }
}
