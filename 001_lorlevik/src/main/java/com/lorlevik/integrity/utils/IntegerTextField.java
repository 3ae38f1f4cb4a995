/*
 * A text field that filters typed keys so it holds only decimal digits without a leading zero.
 * processKeyEvent lets the editing and navigation keys in VALID_KEY_CODES pass unchecked, and also
 * passes every key while text is selected. Other keys are dropped unless their character is a
 * digit.
 */
package com.lorlevik.integrity.utils;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;

public class IntegerTextField extends JTextField
{
    private static final long serialVersionUID = 796574539923L;
    public final static String VALID_NUMBER_CHARS = "0123456789";

    /**
     * Including VK_V lets the V key through unfiltered, which covers Ctrl+V paste.
     */
    public final static int VALID_KEY_CODES[] = {
                                                  KeyEvent.VK_BACK_SPACE, KeyEvent.VK_SHIFT,
                                                  KeyEvent.VK_CONTROL, KeyEvent.VK_END,
                                                  KeyEvent.VK_HOME, KeyEvent.VK_LEFT,
                                                  KeyEvent.VK_RIGHT, KeyEvent.VK_V,
                                                  KeyEvent.VK_DELETE
                                                };

    /**
     * @param text
     */
    public IntegerTextField(String text)
    {
        super(text);
    }

    private boolean isValidKeyStroke(int keyStroke)
    {
        for (int i = 0; i < VALID_KEY_CODES.length; i++)
        {
            if (keyStroke == VALID_KEY_CODES[i]) return (true);
        }
        return (false);
    }

    /* (non-Javadoc)
     * @see javax.swing.JTextField#processKeyEvent(java.awt.event.KeyEvent)
     */
    @Override
    public void processKeyEvent(KeyEvent ev)
    {
        // Keys are filtered only when they are not in VALID_KEY_CODES and nothing is selected, so
        // typing over a selection is not checked here.
        if (!isValidKeyStroke(ev.getKeyCode()) && getSelectedText() == null)
        {
            char c = ev.getKeyChar( );
            if (VALID_NUMBER_CHARS.indexOf(c) < 0)
            {
                ev.consume();
                return;
            }
            // Do not allow a leading 0
            else if (c == '0' && getDocument().getLength() == 0)
            {
                // A 0 typed into an empty field is dropped; for example, typing 0 then 5 leaves
                // just 5.
                ev.consume();
                return;
            }
            else if (getDocument().getLength() == 1)
            {
                // With one character already present, a leading 0 or text that does not parse as
                // an int clears the field before the new key is processed.
                if (getText().indexOf('0') == 0)
                {
                    setText("");
                }
                else
                {
                    try
                    {
                        Integer.parseInt(getText());
                    }
                    catch (NumberFormatException nfe)
                    {
                        setText("");
                    }
                }
            }
        }
        super.processKeyEvent(ev);
    }
}
