package com.lorlevik.integrity.utils;

import com.mks.api.MultiValue;
import com.mks.api.Option;
import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.lorlevik.integrity.api.Parameter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helpers for building MKS API options, among them options for fields of
 * data type <b>Attachments</b>. An attachments value may name a single file,
 * a directory containing attachments, or several of these separated by ';'.
 */
public final class OptionUtils
{
    private static final Logger log = Logger.getInstance();
    /**
     * Pick labels need ':' and ',' escaped because ':' separates a label from its ID and ','
     * separates picks.
     */
    public static final CharSequence colon = new StringBuffer(":");
    public static final CharSequence colonFix = new StringBuffer("\\:");
    public static final CharSequence comma = new StringBuffer(",");
    public static final CharSequence commaFix = new StringBuffer("\\,");

    /**
     * Keeps only regular files, so subdirectories of an attachment directory are skipped.
     */
    public static final FileFilter FILES_ONLY_FILTER = new FileFilter(){

        @Override
        public boolean accept(File file)
        {
            return file.isFile();
        }
    };

    /**
     * Create an addAttachment option for a single file.
     * 
     * @param attachment
     * @param attachmentField
     */
    public static final Option getSingleAttachment(File attachment,
        String attachmentField)
    {
        // If there is a comma in the file name, rename the file replacing it with
        // an _
        if (attachment.getName().indexOf(',') >= 0)
        {
            File renamedFile = new File(attachment.getAbsolutePath().replace(',', '_'));
            attachment.renameTo(renamedFile);
            attachment = renamedFile;
        }
        Option attachOption = new Option("addAttachment");

        MultiValue mvAttachField = new MultiValue("=");
        MultiValue mvAttachPath = new MultiValue("=");
        MultiValue mvAttachName = new MultiValue("=");
        MultiValue mvAttachSummary = new MultiValue("=");

        mvAttachField.add("field");
        mvAttachField.add(attachmentField);

        mvAttachPath.add("path");
        mvAttachPath.add("remote://" + attachment.getAbsolutePath());

        mvAttachName.add("name");
        mvAttachName.add(attachment.getName());

        mvAttachSummary.add("summary");
        mvAttachSummary.add(attachment.getName());

        // Setting the separator to ',' is why commas are removed from file names above.
        attachOption.setSeparator(",");
        attachOption.add(mvAttachField);
        attachOption.add(mvAttachPath);
        attachOption.add(mvAttachName);
        attachOption.add(mvAttachSummary);

        return (attachOption);
    }

    public static final List<Option> getItemAttachments(String attachmentValue,
        String attachmentField)
    {
        List<Option> attachmentsList = new ArrayList<Option>();

        // Can be one or more files/directories
        if (attachmentValue.indexOf(';') > 0)
        {
            StringTokenizer fileTokens = new StringTokenizer(attachmentValue,
                ";");
            while (fileTokens.hasMoreTokens())
            {
                String attachToken = fileTokens.nextToken()
                    .trim();
                File attachFile = new File(attachToken);
                if (attachFile.isDirectory())
                {
                    // Copy all files contained in this directory
                    File[] fileList = attachFile.listFiles(FILES_ONLY_FILTER);
                    for (int i = 0; i < fileList.length; i++)
                    {
                        File attachment = fileList[i];
                        attachmentsList.add(getSingleAttachment(attachment,
                            attachmentField));
                    }
                }
                else if (attachFile.isFile() && attachFile.canRead())
                {
                    // Copy only this file
                    attachmentsList.add(getSingleAttachment(attachFile,
                        attachmentField));
                }
                else
                {
                    log.warn("Attachment directory or file '" + attachToken
                        + "' does not exist!");
                }
            }
            return (attachmentsList);
        }

        // Single file or directory to parse
        File itemAttachmentDir = new File(attachmentValue);
        if (itemAttachmentDir.isDirectory())
        {
            // Copy all files contained in this directory
            File[] fileList = itemAttachmentDir.listFiles(FILES_ONLY_FILTER);
            for (int i = 0; i < fileList.length; i++)
            {
                File attachment = fileList[i];
                attachmentsList.add(getSingleAttachment(attachment,
                    attachmentField));
            }
            return (attachmentsList);
        }
        else if (itemAttachmentDir.isFile() && itemAttachmentDir.canRead())
        {
            attachmentsList.add(getSingleAttachment(itemAttachmentDir,
                attachmentField));
            return (attachmentsList);
        }
        else
        {
            log.warn("Attachment directory or file '" + attachmentValue
                + "' does not exist!");
            return (attachmentsList);
        }
    }

    public static final String escapePickValue(String value)
    {
        // Example: "a:b,c" becomes "a\:b\,c".
        String escapedValue = value;
        if (escapedValue.contains(colon))
        {
            escapedValue = escapedValue.replace(colon, colonFix);
        }
        if (escapedValue.contains(comma))
        {
            escapedValue = escapedValue.replace(comma, commaFix);
        }
        return (escapedValue);
    }

    /**
     * Build the full list of Pick values for a field: all active Picks, the
     * inactive Pick matching the new value if there is one, and otherwise the
     * new value under the next free value ID.
     * 
     * @param curPicks The deserialized PICK field containing all the field attribute
     * information.
     * @param newPickValue The new value the PICK is being set to.
     */
    public static final MultiValue getAllPicks(Field curPicks, String newPickValue)
    {
        MultiValue mv = new MultiValue(",");
        List<String> existingPickList = new ArrayList<String>();
        // valueID ends up as the highest existing pick value. A new pick gets that value plus 1;
        // for example, picks 1, 2 and 5 give 6.
        int valueID = 0;
        // getList is called twice here; the null check relies on both calls returning the same
        // result.
        if (curPicks.getList() != null)
        {
            List<Item> pickList = curPicks.getList();
            for (Iterator<Item> it = pickList.iterator(); it.hasNext();)
            {
                Item curPickItem = it.next();
                String pickLabel = curPickItem.getField("label")
                    .getValueAsString();
                // A value that is not numeric throws NumberFormatException, and nothing here
                // catches it.
                int pickValue = Integer.parseInt(curPickItem.getField("value")
                    .getValueAsString());
                boolean isActive = curPickItem.getField("active")
                    .getBoolean();
                log.debug("Extract Pick(" + pickValue + "): " + pickLabel +
                    "; IsActive: " + isActive);
                if (pickValue > valueID)
                {
                    valueID = pickValue;
                }
                if (isActive)
                {
                    existingPickList.add(pickLabel);
                    mv.add(escapePickValue(pickLabel) + ':' + pickValue);
                }
                else if (newPickValue.equals(pickLabel))
                {
                    // Add the inactive Pick to list because this field is being
                    // set to this value.
                    existingPickList.add(pickLabel);
                    mv.add(escapePickValue(pickLabel) + ':' + pickValue);
                }
            }
            log.debug("Last Used Pick Value ID: " + valueID);
            if (!existingPickList.contains(newPickValue))
            {
                valueID++;
                log.debug("Adding New Pick(" + valueID + "): " + newPickValue);
                mv.add(escapePickValue(newPickValue) + ':' + valueID);
            }
        }
        else
        {
            valueID++;
            log.debug("Adding New Pick(" + valueID + "): " + newPickValue);
            mv.add(escapePickValue(newPickValue) + ':' + valueID);
        }
        return (mv);
    }

    /**
     * Find in the passed in string the matching parameter name and replace its
     * value, keeping the multi-line structure of the string.
     * @param paramValues
     * @param param
     * @return
     */
    public static final String mergeParameterValues(String paramValues, Parameter param)
    {
        StringBuilder sb = new StringBuilder();
        if (paramValues != null)
        {
            // Splits on either the Constants.NL separator or a bare "\n"; each line is trimmed, so
            // its indentation is lost.
            String[] tokens = paramValues.split(Constants.NL + "|\\n");
            boolean matched = false;
            for (int i = 0; i < tokens.length; i++)
            {
                String token = tokens[i].trim();
                // Only lines of this parameter ("name=" or "name;...") are matched, so a line of a
                // longer name that starts with this name is kept as it is.
                if (token.indexOf(param.getName() + "=") == 0 || token.indexOf(param.getName() + ";") == 0)
                {
                    if (token.indexOf(param.getName() + "=") == 0)
                    {
                        matched = true;
                        sb.append(param.getName() + "=");
                        sb.append(param.getValue());
                        sb.append(Constants.NL);
                    }
                    else if (token.indexOf(param.getName() + ";locked=") == 0)
                    {
                        // A locked line is always rewritten as locked=true, whatever value it had.
                        sb.append(param.getName() + ";locked=true");
                        sb.append(Constants.NL);
                    }
                    else if (token.indexOf(param.getName() + ";description=") == 0)
                    {
                        sb.append(token);
                        sb.append(Constants.NL);
                    }
                }
                else
                {
                    sb.append(token);
                    sb.append(Constants.NL);
                }
            }
            if (!matched)
            {
                // If no "name=" line was found, the parameter is added at the end in its own
                // toString form.
                sb.append(param.toString());
            }
        }
        else
        {
            sb.append(param.toString());
        }
        return (sb.toString());
    }

    private OptionUtils()
    {
        // Prevents instantiation.
    }

}
