package com.nordanix.platform.gwallet.outofgame;

/**
 * Out-of-game notification entry.
 * Holds the notification's type, display data, message, SKU and URI.
 * @see GWOutOfGameAPI
 *
 */
public class GWNotification
{
    public String m_actionType;

    /**
     * Stored as a raw long; toString prints the number without formatting.
     */
    public long m_displayDate;

    public String m_displayType;

    public int m_id;

    public String m_message;

    public String m_sku;

    public String m_uri;
    
    public String m_notificationType;
    
    @Override
    public String toString()
    {
        String retval = "m_actionType=" + m_actionType + "\n";
        // One field per line, followed by an end marker line.
        retval += "m_displayDate=" + m_displayDate + "\n";
        retval += "m_displayType=" + m_displayType + "\n";
        retval += "m_id=" + m_id + "\n";
        retval += "m_message=" + m_message + "\n";
        retval += "m_sku=" + m_sku + "\n";
        retval += "m_uri=" + m_uri + "\n";
        retval += "m_notificationType=" + m_notificationType + "\n";
        retval += "[-- end notification Java --]";
        return retval;
    }
}
