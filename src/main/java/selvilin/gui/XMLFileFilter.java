package selvilin.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and history files, whose names end with .xml in any case.
 */
public class XMLFileFilter extends FileFilter
{
    @Override
    public boolean accept(File f)
    {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(SelviLin.xmlfileEnding);
    }

    @Override
    public String getDescription()
    {
        return "history files (*" + SelviLin.xmlfileEnding + ")";
    }
}
