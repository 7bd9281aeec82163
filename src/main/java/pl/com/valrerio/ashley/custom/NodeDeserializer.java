/*
 * Parses a Node, then splits any single text on newlines into a text array and clears the single
 * text: "a\nb" becomes texts ["a","b"], text null.
 */
package pl.com.valrerio.ashley.custom;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import pl.com.valrerio.ashley.model.Node;

public class NodeDeserializer implements JsonDeserializer<Node> {

    @Override
    public Node deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A fresh Gson lacks this deserializer, so parsing here does not call back into it.
        Gson gson = new Gson();
        Node node = gson.fromJson(json, typeOfT);
        if(node.getText() != null) {
            String[] texts = node.getText().split("\n");
            node.setText(null);
            node.setTexts(texts);
        }
        return node;
    }

}
