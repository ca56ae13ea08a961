/*
 * Keeps one transliterator per code page string, created on first request and returned from the
 * pool afterwards. Lookup is a linear scan comparing code page strings exactly; on a miss,
 * UtilTransliterator.getNewTransliterator is called with the pool's connection properties, and the
 * result is stored only when it is not null. reset restores the default cache size on every pooled
 * transliterator.
 */
package com.ellefen.util;

import java.util.Properties;
import java.util.Vector;

public class UtilTransliteratorPool
{
    Vector						transliterators;
    Properties m_connectProps = null;
    
    public UtilTransliteratorPool( int size, Properties connectProps)
    {
        transliterators = new Vector(size);
        m_connectProps = connectProps;
    }
    
    /**
     * A null from the factory is returned to the caller and not stored, so the next request for
     * that code page tries to create it again.
     */
    public UtilTransliterator getTransliteratorForCodePage( String codePage) throws UtilException
    {
	    TransliteratorForLCID	transliteratorForLCID;
	    UtilTransliterator		newTransliterator;
	    
	    for( int i=0; i< transliterators.size(); i++)
	    {
			transliteratorForLCID = (TransliteratorForLCID) transliterators.elementAt(i);

			if( codePage.compareTo(transliteratorForLCID.codePage) == 0 )
	   		{
				return transliteratorForLCID.transliterator;
			}
	    }

	    newTransliterator = UtilTransliterator.getNewTransliterator(codePage, m_connectProps);
	    if (newTransliterator != null)
	    {
			transliteratorForLCID = new TransliteratorForLCID();
			transliteratorForLCID.codePage = codePage;
			transliteratorForLCID.transliterator = newTransliterator;
			
			transliterators.addElement(transliteratorForLCID);
	    }
	    return newTransliterator;
    }
    
    public void reset()
    {
        int i;
        
        for (i=0;i<transliterators.size();i++)
			((TransliteratorForLCID) transliterators.elementAt(i)).transliterator.setDefaultCacheSize();
    }

    private class TransliteratorForLCID
    {
	String				codePage;
	UtilTransliterator			transliterator;
    }
}
