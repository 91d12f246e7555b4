/*
 * Turns JSON trees from the market backend into model objects: search suggestions, conversation
 * lists, message threads, offers, regions, search aggregations and event counts. Each top-level
 * method reads its fields one at a time through the inherited isNotNull check. When a field is
 * absent it keeps a default (0, -1, an empty string, null or false), and it hands nested nodes to
 * the narrower methods. Message parsing needs a conversation parsed first: parseMessagesResponse
 * builds the Conversation from "thread" and passes it down, so each message carries that
 * conversation's other ChatMember. A few fields are mandatory, and when one is missing the method
 * throws IllegalArgumentException or IllegalStateException instead of using a default.
 */
package kz.dalteto.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kz.torvilio.metric.EventResponse;
import kz.albevo.sdk.api.models.jsonparsing.JsonAPIParser;
import kz.albevo.sdk.api.models.search.SearchResponse;
import kz.dalteto.model.AggregationResponse;
import kz.dalteto.model.Region;
import kz.dalteto.model.Suggestion;
import kz.dalteto.model.SuggestionResponse;
import kz.dalteto.model.messages.Conversation;
import kz.dalteto.model.messages.ConversationResponse;
import kz.dalteto.model.messages.MessagesResponse;
import kz.dalteto.model.messages.Offer;
import kz.dalteto.model.messages.ReviewMessage;
import kz.dalteto.model.messages.SendMessageResponse;
import kz.dalteto.model.messages.ServerMessage;
import kz.dalteto.model.messages.ServerOffer;
import kz.dalteto.util.AppUtils;

/**
 * Json parser for Market requests
 */
public class MarketJsonParser extends JsonAPIParser {

    /**
     * Reads the raw string into a tree with the inherited object mapper, so malformed JSON fails
     * with IOException before any field is read.
     */
    public static SuggestionResponse parseSuggestionResponse(String rawString) throws IOException {
        JsonNode suggestionResponse = getObjectMapper().readTree(rawString);
        return parseSuggestionResponse(suggestionResponse);
    }

    /**
     * When absent, "limit", "offset" and "nbTotal" stay 0 and "status" stays null. A missing
     * "queries" gives an empty list, not null, so callers can iterate the result without a null
     * check.
     */
    public static SuggestionResponse parseSuggestionResponse(JsonNode suggestionResponse) {
        long limit = 0;
        JsonNode tempNode = suggestionResponse.get("limit");
        if (isNotNull(tempNode)) {
            limit = tempNode.asLong();
        }

        long offset = 0;
        tempNode = suggestionResponse.get("offset");
        if (isNotNull(tempNode)) {
            offset = tempNode.asLong();
        }

        long numberTotal = 0;
        tempNode = suggestionResponse.get("nbTotal");
        if (isNotNull(tempNode)) {
            numberTotal = tempNode.asLong();
        }

        String status = null;
        tempNode = suggestionResponse.get("status");
        if (isNotNull(tempNode)) {
            status = tempNode.asText();
        }

        List<Suggestion> suggestions = new ArrayList<>();
        tempNode = suggestionResponse.get("queries");
        if (isNotNull(tempNode)) {
            suggestions = parseSuggestionList(tempNode);
        }

        return new SuggestionResponse(limit, offset, numberTotal, suggestions, status);
    }

    /**
     * Accepts either an array or a single object. A lone object is wrapped into a one-element
     * list, so {"query":"x"} gives a list of size 1.
     */
    public static List<Suggestion> parseSuggestionList(@NonNull JsonNode tempNode) {
        List<Suggestion> suggestions;
        if (tempNode.isArray()) {
            suggestions = new ArrayList<>(tempNode.size());
            for (int i = 0; i < tempNode.size(); ++i) {
                suggestions.add(parseSuggestion(tempNode.get(i)));
            }
        } else {
            suggestions = new ArrayList<>();
            suggestions.add(parseSuggestion(tempNode));
        }

        return suggestions;
    }

    public static Suggestion parseSuggestion(JsonNode jsonNode) {
        String query = null;
        JsonNode tempNode = jsonNode.get("query");
        if (isNotNull(tempNode)) {
            query = tempNode.asText();
        }

        // Stays null, not empty, when "categories" is absent. Each element goes through asInt, so
        // a non-numeric entry becomes 0.
        List<Integer> categories = null;
        tempNode = jsonNode.get("categories");
        if (isNotNull(tempNode)) {
            categories = new ArrayList<>(tempNode.size());
            for (int i = 0; i < tempNode.size(); ++i) {
                categories.add(tempNode.get(i).asInt());
            }
        }

        // Only a value that asInt reads as 1 sets the flag. Any other number, or text that does
        // not parse (which falls back to 0), leaves it false.
        boolean isShown = false;
        tempNode = jsonNode.get("is_shown");
        if (isNotNull(tempNode)) {
            if (tempNode.asInt(0) == 1) {
                isShown = true;
            } else {
                isShown = false;
            }
        }

        // Read the same way as "categories": null when absent, one asInt per element.
        List<Integer> targetCategory = null;
        tempNode = jsonNode.get("target_category");
        if (isNotNull(tempNode)) {
            targetCategory = new ArrayList<>(tempNode.size());
            for (int i = 0; i < tempNode.size(); ++i) {
                targetCategory.add(tempNode.get(i).asInt());
            }
        }

        // Same rule as is_shown: only 1 counts as true.
        boolean isTargetPageShown = false;
        tempNode = jsonNode.get("is_target_page_shown");
        if (isNotNull(tempNode)) {
            if (tempNode.asInt(0) == 1) {
                isTargetPageShown = true;
            } else {
                isTargetPageShown = false;
            }
        }

        long numberQueries = 0;
        tempNode = jsonNode.get("nb_queries");
        if (isNotNull(tempNode)) {
            numberQueries = tempNode.asLong();
        }

        return new Suggestion(query, categories, isShown, targetCategory, isTargetPageShown, numberQueries);
    }

    /**
     * Unlike the suggestion response, a missing "status" becomes "error" rather than null, so
     * callers see a failed response. A missing "threads" leaves the list null.
     */
    @NonNull
    public static ConversationResponse parseConversationResponse(JsonNode node) {
        long limit = 0;
        JsonNode tempNode = node.get("limit");
        if (isNotNull(tempNode)) {
            limit = tempNode.asLong();
        }

        long unread = 0;
        tempNode = node.get("nbUnread");
        if (isNotNull(tempNode)) {
            unread = tempNode.asLong();
        }

        long offset = 0;
        tempNode = node.get("offset");
        if (isNotNull(tempNode)) {
            offset = tempNode.asLong();
        }

        long total = 0;
        tempNode = node.get("nbTotal");
        if (isNotNull(tempNode)) {
            total = tempNode.asLong();
        }

        String status;
        tempNode = node.get("status");
        if (isNotNull(tempNode)) {
            status = tempNode.asText();
        } else {
            status = "error";
        }

        List<Conversation> conversations = null;
        tempNode = node.get("threads");
        if (isNotNull(tempNode)) {
            conversations = parseConversationsList(tempNode);
        }

        return new ConversationResponse(total, unread, offset, limit, status, conversations);
    }

    /**
     * "other" is mandatory and is checked before the builder is created, because the Builder
     * constructor takes the ChatMember. The optional ids use asLong(-1), so a present but
     * non-numeric value becomes -1. An absent field skips its setter entirely and leaves whatever
     * the builder already holds.
     */
    public static Conversation parseConversation(JsonNode node) {
        String subject = "";
        JsonNode tempNode = node.get("subject");
        if (isNotNull(tempNode)) {
            subject = tempNode.asText();
        }

        String updatedAt = "";
        tempNode = node.get("updated_at");
        if (isNotNull(tempNode)) {
            updatedAt = tempNode.asText();
        }

        String createdAt = "";
        tempNode = node.get("created_at");
        if (isNotNull(tempNode)) {
            createdAt = tempNode.asText();
        }

        tempNode = node.get("other");
        if (!isNotNull(tempNode)) {
            throw new IllegalStateException("Error while parsing chat member");
        }

        Conversation.ChatMember other = parseChatMember(tempNode);

        Conversation.Builder builder = new Conversation.Builder(subject, other,
                updatedAt, createdAt);

        tempNode = node.get("id");
        if (isNotNull(tempNode)) {
            builder.setId(tempNode.asLong(-1));
        }


        tempNode = node.get("advert_id");
        if (isNotNull(tempNode)) {
            builder.setAdvertId(tempNode.asLong(-1));
        }

        // The last message is a nested object, and each of its four fields is set only when
        // present. A thread without "last_message" never calls these setters.
        final JsonNode lastMessageNode = node.get("last_message");
        if (isNotNull(lastMessageNode)) {
            tempNode = lastMessageNode.get("id");
            if (isNotNull(tempNode)) {
                builder.setLastMessageId(tempNode.asLong());
            }

            tempNode = lastMessageNode.get("text");
            if (isNotNull(tempNode)) {
                builder.setLastMessageText(tempNode.asText());
            }

            tempNode = lastMessageNode.get("is_other");
            if (isNotNull(tempNode)) {
                builder.setLastMessageOther(tempNode.asBoolean(false));
            }

            tempNode = lastMessageNode.get("type");
            if (isNotNull(tempNode)) {
                builder.setLastMessageType(tempNode.asText("message"));
            }
        }

        tempNode = node.get("first_unread_message_id");
        if (isNotNull(tempNode)) {
            builder.setFirstUnreadMessageId(tempNode.asLong(-1));
        }

        tempNode = node.get("first_unread_message_id_other");
        if (isNotNull(tempNode)) {
            builder.setFirstUnreadOtherMessageId(tempNode.asLong(-1));
        }

        // parseOffer returns null when "offer" is missing, so a conversation without an offer gets
        // a null offer.
        builder.setOffer(parseOffer(node.get("offer")));
        return builder.build();
    }

    /**
     * When absent, user_id stays null, while name and profileLogo fall back to empty strings.
     */
    @NonNull
    public static Conversation.ChatMember parseChatMember(JsonNode node) {
        String userId = null;
        JsonNode tempNode = node.get("user_id");
        if (isNotNull(tempNode)) {
            userId = tempNode.asText();
        }

        String name = "";
        tempNode = node.get("name");
        if (isNotNull(tempNode)) {
            name = tempNode.asText();
        }
        String profileLogo = "";
        tempNode = node.get("profileLogo");
        if (isNotNull(tempNode)) {
            profileLogo = tempNode.asText();
        }

        return new Conversation.ChatMember(userId, name, profileLogo);
    }

    /**
     * Handles arrays and single objects the same way as parseSuggestionList. Because
     * parseConversation throws, one thread missing "other" aborts the whole list.
     */
    @Nullable
    private static List<Conversation> parseConversationsList(JsonNode tempNode) {
        List<Conversation> conversations;
        if (tempNode.isArray()) {
            conversations = new ArrayList<>(tempNode.size());
            for (int i = 0; i < tempNode.size(); ++i) {
                conversations.add(parseConversation(tempNode.get(i)));
            }
        } else {
            conversations = new ArrayList<>();
            conversations.add(parseConversation(tempNode));
        }

        return conversations;
    }

    /**
     * thread_id is -1 when absent or not numeric, and message_id is an empty string when absent.
     */
    @Nullable
    public static SendMessageResponse parseSendMessageResponse(final JsonNode node) {
        long conversationId = -1;
        JsonNode tempNode = node.get("thread_id");
        if (isNotNull(tempNode)) {
            conversationId = tempNode.asLong(-1);
        }

        String messageId = "";
        tempNode = node.get("message_id");
        if (isNotNull(tempNode)) {
            messageId = tempNode.asText();
        }

        return new SendMessageResponse(conversationId, messageId);
    }

    /**
     * Requires "thread" and puts the full JSON in the exception message. The conversation is
     * parsed before the messages because each message takes its ChatMember from it. The checked
     * JsonParseException from the list is rewrapped as IllegalArgumentException, so callers see
     * only unchecked exceptions.
     */
    public static MessagesResponse parseMessagesResponse(@NonNull final JsonNode node) {
        JsonNode tempNode = node.get("thread");
        if (!isNotNull(tempNode)) {
            throw new IllegalArgumentException("MessageResponse have to have thread. Json: "
                    + node.toString());
        }

        Conversation conversation = parseConversation(tempNode);

        long numberOfMessages = 0;
        tempNode = node.get("nbMessages");
        if (isNotNull(tempNode)) {
            numberOfMessages = tempNode.asLong(0);
        }

        JsonNode messagesNode = node.get("messages");
        List<ServerMessage> messages;
        try {
            messages = parseServerMessagesList(messagesNode, conversation);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Messages node have json error in Json: "
                    + node.toString(), e);
        }

        return new MessagesResponse(conversation, numberOfMessages, messages);
    }

    /**
     * A missing node and a non-array node are both rejected with JsonParseException.
     * JsonLocation.NA is used because a tree has no stream position to report.
     */
    @NonNull
    public static List<ServerMessage> parseServerMessagesList(JsonNode node,
            Conversation conversation) throws JsonParseException {
        if (!isNotNull(node)) {
            throw new JsonParseException("Messages have to be an non empty node", JsonLocation.NA);
        }

        if (!node.isArray()) {
            throw new JsonParseException("Messages have to be an array node", JsonLocation.NA);
        }

        List<ServerMessage> messages = new ArrayList<>(node.size());
        for (int i = 0; i < node.size(); ++i) {
            messages.add(parseServerMessage(node.get(i), conversation));
        }

        return messages;
    }

    /**
     * "type" and "text" are mandatory and the other fields are optional. The type picks the class.
     * If ServerMessage.isOfferType accepts it, the result is a ServerOffer and "offer" is
     * required. If it is exactly "review", the result is a ReviewMessage and review.rate is
     * required. Otherwise it is a plain ServerMessage.
     */
    @NonNull
    public static ServerMessage parseServerMessage(@NonNull JsonNode node,
            @NonNull Conversation conversation) {
        JsonNode tempNode = node.get("type");
        if (!isNotNull(tempNode)) {
            throw new IllegalArgumentException("Message have to have type. Json: "
                    + node.toString());
        }

        String type = tempNode.asText();

        tempNode = node.get("text");
        if (!isNotNull(tempNode)) {
            throw new IllegalArgumentException("Message have to have text. Json: "
                    + node.toString());
        }

        String text = tempNode.asText();

        long id = -1;
        tempNode = node.get("id");
        if (isNotNull(tempNode)) {
            id = tempNode.asLong(-1);
        }

        String createdAt = null;
        tempNode = node.get("created_at");
        if (isNotNull(tempNode)) {
            createdAt = tempNode.asText();
        }

        String readAt = null;
        tempNode = node.get("read_at");
        if (isNotNull(tempNode)) {
            readAt = tempNode.asText();
        }

        boolean isOther = false;
        tempNode = node.get("is_other");
        if (isNotNull(tempNode)) {
            isOther = tempNode.asBoolean(false);
        }

        ServerMessage message;
        final Conversation.ChatMember other = conversation.getOther();
        if (ServerMessage.isOfferType(type)) {
            // The message-level is_other is passed through the two-argument parseOffer, so it
            // replaces the offer's own is_other. A message with is_other true whose offer says
            // false gives an offer built with setOther(true).
            Offer offer = parseOffer(node.get("offer"), isOther);
            if (offer == null) {
                throw new IllegalStateException("Message with type: " + type +
                        " and id: " + id + " have to have offer");
            }
            message = new ServerOffer(type, text, id, createdAt, readAt, isOther,other, offer);
        } else if ("review".equals(type)) {
            tempNode = node.get("review");
            if (!isNotNull(tempNode)) {
                throw new IllegalStateException("Message with type: " + type +
                        " and id: " + id + " have to have review");
            }

            // tempNode is reused to step into the nested "review" object, so the rate is read from
            // "review"."rate", not from the message itself.
            tempNode = tempNode.get("rate");
            if (!isNotNull(tempNode)) {
                throw new IllegalStateException("Message with type: " + type +
                        " and id: " + id + " have to have rate");
            }

            int rate = tempNode.asInt();
            message = new ReviewMessage(type, text, id, createdAt, readAt, isOther, other, rate);
        } else {
            message = new ServerMessage(type, text, id, createdAt, readAt, isOther, other);
        }

        return message;
    }

    /**
     * Returns null only when the node itself is missing. A present node always yields an Offer,
     * with price "", status 0 and is_other false for any absent field.
     */
    @Nullable
    public static Offer parseOffer(final JsonNode node) {
        Offer offer;
        if (!isNotNull(node)) {
            offer = null;
        } else {
            String price = "";
            JsonNode tempNode = node.get("price");
            if (isNotNull(tempNode)) {
                price = tempNode.asText();
            }

            int status = 0;
            tempNode = node.get("status");
            if (isNotNull(tempNode)) {
                status = tempNode.asInt(0);
            }

            boolean isOther = false;
            tempNode = node.get("is_other");
            if (isNotNull(tempNode)) {
                isOther = tempNode.asBoolean(false);
            }

            offer = new Offer(price, status, isOther);
        }

        return offer;
    }

    /**
     * Keeps the null from the one-argument overload. Otherwise it returns what setOther gives back
     * with the supplied flag.
     */
    public static Offer parseOffer(final JsonNode node, boolean isOther) {
        final Offer retVal = parseOffer(node);
        return retVal == null ? null : retVal.setOther(isOther);
    }

    /**
     * Parses at most one region: only the first entry of the "cities" object is read, in the field
     * order Jackson keeps. The result therefore holds zero or one region.
     */
    @NonNull
    public static List<Region> parseRegions(@NonNull final JsonNode jsonNode,
            final double latitude, final double longitude) {
        final List<Region> regions = new ArrayList<>();
        JsonNode citiesNode = jsonNode.get("cities");
        if (isNotNull(citiesNode)) {
            Iterator<Map.Entry<String, JsonNode>> cities = citiesNode.fields();
            if (cities.hasNext()) {
                Map.Entry<String, JsonNode> cityMap = cities.next();
                Region region = parseRegion(cityMap.getValue());
                if (region != null) {
                    // The caller's coordinates overwrite any latitude and longitude parsed from
                    // "location".
                    region.setLatitude(latitude);
                    region.setLongitude(longitude);
                    regions.add(region);
                }
            }
        }

        return regions;
    }

    /**
     * Returns null when "key" is missing, and parseRegions then skips the entry. "value" and
     * "location" are optional.
     */
    @Nullable
    private static Region parseRegion(@NonNull final JsonNode jsonNode) {
        Region region;
        JsonNode tempNode = jsonNode.get("key");
        if (isNotNull(tempNode)) {
            region = new Region(tempNode.asText());

            tempNode = jsonNode.get("value");
            if (isNotNull(tempNode)) {
                region.setValue(tempNode.asText());
            }

            // location comes as "latitude,longitude"
            tempNode = jsonNode.get("location");
            if (isNotNull(tempNode)) {
                // "43.25,76.9" splits into two parts, giving latitude 43.25 and longitude 76.9.
                // Any other number of parts leaves the coordinates unset. A part that is not a
                // number makes Double.valueOf throw NumberFormatException.
                String[] latLng = tempNode.asText().split(",");
                if (latLng.length == 2) {
                    region.setLatitude(Double.valueOf(latLng[0]));
                    region.setLongitude(Double.valueOf(latLng[1]));
                }
            }
        } else {
            region = null;
        }

        return region;
    }

    /**
     * Parse json of search request in order to extract {@link SearchResponse}
     * together with the per-category counts found under "groups" -> "service_data.cat_id".
     * The counts are sorted by value.
     *
     * @param searchRequestResponseNode json of search response
     * @return {@link AggregationResponse} object which contains parsed data
     */
    public static AggregationResponse parseAggregatedResponse(JsonNode searchRequestResponseNode) {
        // The shared search fields come from the base class parser. This method adds only the
        // status and the category counts.
        SearchResponse searchResponse = JsonAPIParser.parseSearchResponse(searchRequestResponseNode);

        String status = "";
        JsonNode tempNode = searchRequestResponseNode.get("status");
        if (isNotNull(tempNode)) {
            status = tempNode.asText();
        }

        tempNode = searchRequestResponseNode.get("groups");
        Map<Long, Long> categoriesCount = new HashMap<>();
        if (isNotNull(tempNode)) {
            // "service_data.cat_id" is one literal field name that contains a dot, not a path into
            // nested objects.
            JsonNode catId = tempNode.get("service_data.cat_id");
            if (isNotNull(catId)) {
                Iterator<Map.Entry<String, JsonNode>> nodeIterator;

                nodeIterator = catId.fields();
                while (nodeIterator.hasNext()) {
                    final Map.Entry<String, JsonNode> entry = nodeIterator.next();
                    // Each key must be decimal text, or Long.parseLong throws
                    // NumberFormatException. An entry "12": 40 stores 12 → 40.
                    categoriesCount.put(Long.parseLong(entry.getKey()), entry.getValue().longValue());
                }
            }
        }

        // The HashMap built above has no order. The response gets the map that
        // AppUtils.sortByValue returns in its place.
        categoriesCount = AppUtils.sortByValue(categoriesCount);

        return new AggregationResponse(searchResponse, status, categoriesCount);
    }

    /**
     * Returns null unless "total", "valid" and "written" are all present. These are plain Java
     * null checks, not isNotNull, so an explicit JSON null passes them and is read through asInt,
     * which gives 0.
     */
    @Nullable
    static EventResponse parseEventResponse(@NonNull final JsonNode jsonNode) {
        EventResponse response = null;

        final JsonNode eventsNode = jsonNode.get("events");
        if (eventsNode != null) {
            final JsonNode totalNode = eventsNode.get("total");
            final JsonNode validNode = eventsNode.get("valid");
            final JsonNode writtenNode = eventsNode.get("written");

            if (totalNode != null && validNode != null && writtenNode != null) {
                response = new EventResponse(totalNode.asInt(), validNode.asInt(), writtenNode.asInt());
            }
        }

        return response;
    }
}
