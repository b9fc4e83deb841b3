package ralratix;

import java.io.File;

/**
 * A File carrying two flags for the list renderer: whether it was processed and, if so, whether it
 * succeeded. Equality is the inherited path comparison.
 */
public class ProcessableFile extends File{

    private boolean processed = false;
    private boolean wasSuccessful = false;

    public ProcessableFile (String pathname) {
        super(pathname);
    }

    

    /**
     * @param aFlag the processed flag to set
     */
    public void setProcessed (boolean aFlag) {
        processed = aFlag;
    }

    /**
     * @return the processed flag
     */
    public boolean getProcessed () {
        return processed;
    }

    /**
     * @param aFlag the wasSuccessful flag to set
     */
    public void setSuccessful (boolean aFlag) {
        wasSuccessful = aFlag;
    }

    /**
     * @return the wasSuccessful flag
     */
    public boolean getSuccessful () {
        return wasSuccessful;
    }



}
