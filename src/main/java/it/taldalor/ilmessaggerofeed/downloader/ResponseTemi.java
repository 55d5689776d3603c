package it.taldalor.ilmessaggerofeed.downloader;

import java.util.LinkedList;

/**
 * The themes of "my homepage" and the ids of those the user chose.
 */
public class ResponseTemi extends Response {
    private LinkedList<Tema> themes = new LinkedList<>();
    private LinkedList<String> chosen = new LinkedList<>();

    public LinkedList<Tema> getTemi() {
        return themes;
    }

    public boolean isChosen(String id) {
        return chosen.contains(id);
    }

    public static class Tema {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
