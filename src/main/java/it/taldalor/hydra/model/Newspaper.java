/*
 * Holds a newspaper's code and description together with its editions in insertion order.
 * addEdition appends to the list, getEditions exposes the live list, and getEdition picks one
 * entry by an index that wraps around the list size.
 */
package it.taldalor.hydra.model;

import java.io.Serializable;
import java.util.LinkedList;

public class Newspaper implements Serializable {
    private String newspaper;
    private String newspaper_description;
    private LinkedList<Edition> editions = new LinkedList<>();

    public String getNewspaper() {
        return newspaper;
    }

    public void setNewspaper(String newspaper) {
        this.newspaper = newspaper;
    }

    public String getNewspaper_description() {
        return newspaper_description;
    }

    public void setNewspaper_description(String newspaper_description) {
        this.newspaper_description = newspaper_description;
    }

    public void addEdition(Edition edition){
        editions.add(edition);
    }

    public int getEditionCount(){
        return editions.size();
    }

    public LinkedList<Edition> getEditions() {
        return editions;
    }

    /**
     * The index is reduced modulo the count, so with 3 editions index 4 gives the second one (4 %
     * 3 = 1); an empty list gives null, and a negative index keeps its sign (-1 % 3 = -1), so get
     * throws.
     */
    public Edition getEdition(int index){
        if(editions.size() > 0){
            return editions.get(index % editions.size());
        }
        return null;
    }


}
