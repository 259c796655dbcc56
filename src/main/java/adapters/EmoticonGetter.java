/*
 * Singleton that turns chat text into HTML with img tags for emoticons, then supplies the
 * drawables when Html parses those tags. initializeInstance builds it once: it fills the base
 * emoticon map, snapshots that into the position-indexed array used by the picker, adds the
 * hyphenated extras, and compiles one case-insensitive alternation of all keys. replaceEmoticons
 * produces the markup. getDrawable, called back as the Html.ImageGetter, resolves each src through
 * the same map and caches the loaded drawables per resource id.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.actionbarsherlock.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import messenger.core.util.StringUtils;

public class EmoticonGetter implements Html.ImageGetter {
    /**
     * Shared instance. It stays null until initializeInstance is called with a non-null context.
     */
    private static EmoticonGetter emoticonGetter;
    
    /**
     * Maps lowercase emoticon text to a drawable resource id. Several keys can share one id, such
     * as ":)" and ":-)".
     */
    private Map<String,Integer> emoticon;
    /**
     * Loaded drawables keyed by resource id. Being a WeakHashMap, an entry can also vanish once
     * its key object has no other references; clearImages empties it entirely.
     */
    private Map<Integer,Drawable> resources;
    /**
     * Snapshot of the base emoticons only, in HashMap iteration order. Indexes into this array are
     * the picker adapter's positions.
     */
    private Map.Entry<String,Integer>[] emoticonArray;
    private Pattern pattern;
    private Matcher matcher;
    
    private Resources appResources;
    private boolean initialized;
 
    private EmoticonGetter(Context ctx) {
        this.appResources = ctx.getResources();
        initialized = false;
    }
    
    /**
     * A null context returns null and leaves the instance untouched. Once the instance exists,
     * later calls ignore their context and return the one built first.
     */
    public static EmoticonGetter initializeInstance(Context ctx) {
        if(ctx == null) {
            return null;
        }
        
        if(emoticonGetter == null) {
            emoticonGetter = new EmoticonGetter(ctx);
            emoticonGetter.initialize();
        }
        
        return emoticonGetter;
    }
    
    public static EmoticonGetter getInstance() {
        return emoticonGetter;
    }
    
    @SuppressWarnings("unchecked")
    private void initialize() {
        if(initialized) {
            return;
        }
        
        // The zero-length array only tells toArray the element type; toArray then allocates an
        // array of the right size.
        emoticonArray = new Map.Entry[0];
        emoticon = new HashMap<String, Integer>();
        resources = new WeakHashMap<Integer,Drawable>();
        fillEmoticons(emoticon);
        // Taken before fillExtras, so hyphenated forms such as ":-)" are recognised in text but
        // never offered in the picker. Moving this line after fillExtras would add them to the
        // picker.
        emoticonArray = emoticon.entrySet().toArray(emoticonArray);
        fillExtras(emoticon);
        // Must follow both fill steps so that the pattern covers every key in the map.
        createCompiler();
        initialized = true;
    }
    
    public void clearImages() {
        resources.clear();
    }

    @Override
    public Drawable getDrawable(String source) {
        // Keys are stored lowercase and the pattern matches case-insensitively, so a src of ":D"
        // found in text is looked up as ":d". A source that is not a key yields null.
        Integer id = emoticon.get(source.toLowerCase());
        Drawable drawable = null;
   
        if(id != null) {
            drawable = resources.get(id);
            
            if(drawable == null) {
                // Each drawable is loaded once per id and gets its bounds set to its intrinsic
                // width and height before caching, so every later cache hit returns an
                // already-sized drawable.
                drawable = appResources.getDrawable(id);
                if(drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    resources.put(id,drawable);
                }
            }
        }
        
        return drawable;
    }
    
    private void createCompiler() {
        // join quotes each key with \Q...\E, so characters such as "(", "*", "|" and "$" inside
        // emoticons match literally. At each position, alternatives are tried in key-set order and
        // the first match wins.
        pattern = Pattern.compile("(" + join(emoticon.keySet(),"|")+")",Pattern.CASE_INSENSITIVE);
    }
    
    /**
     * Null text gives an empty string. Example: for "hi :D" the matcher finds ":D" at 3 to 5, so
     * the output is the encoded "hi ", then the img tag for ":D", then the encoded empty
     * remainder.
     */
    public String replaceEmoticons(String text) {
        if(text == null) {
            return "";
        }
        
        this.matcher = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        // end marks the start of text not yet copied. Both the gaps between matches and the tail
        // after the last match are copied HTML-encoded.
        int end = 0;
        
        while (matcher.find()) {
            String image = matcher.group(1);
            // The text around the emoticons and the emoticons themselves are HTML-encoded, so
            // markup in the text shows as text; Html decodes the source back before calling
            // getDrawable. Example: "(&)" becomes <img src="(&amp;)" />, and getDrawable then
            // receives "(&)".
            sb.append(StringUtils.htmlEncode(text.substring(end, matcher.start())));
            sb.append("<img src=\"" + StringUtils.htmlEncode(image) + "\" />");
            end = matcher.end();
        }
        
        sb.append(StringUtils.htmlEncode(text.substring(end)));
        
        return sb.toString();
    }
    
    private String join(Set<String> strings, String separator) {
        StringBuilder stroutput = new StringBuilder();
        
        for(String item : strings) {
            // Every item is followed by the separator. The substring below cuts the last
            // character, which assumes a one-character separator and at least one item.
            stroutput.append("\\Q" + item + "\\E" + separator);
        }
    
        return stroutput.substring(0, stroutput.length() - 1);
    }

    public int getEmoticonSize() {
        return this.emoticonArray.length;
    }
    
    /**
     * Indexed accessors over emoticonArray for the picker. A position outside 0 to size-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getEmoticonResource(int position) {
        return this.emoticonArray[position].getValue();
    }
    
    public String getEmoticonString(int position) {
        return this.emoticonArray[position].getKey();
    }
    
    /**
     * Hyphenated variants that reuse the base images; for example ":-)" shares emoticon_001 with
     * ":)". They are added after the array snapshot, so they work in text only.
     */
    private void fillExtras(Map<String,Integer> emoticon) {
        emoticon.put(":-)",R.drawable.emoticon_001);
        emoticon.put(":-d",R.drawable.emoticon_002);
        emoticon.put(";-)",R.drawable.emoticon_003);
        emoticon.put(":-o",R.drawable.emoticon_004);
        emoticon.put(":-b",R.drawable.emoticon_005);
        emoticon.put(":-$",R.drawable.emoticon_008);
        emoticon.put(":-s",R.drawable.emoticon_009);
        emoticon.put(":-(",R.drawable.emoticon_010);
        emoticon.put(":-|",R.drawable.emoticon_012);
        emoticon.put(":-[",R.drawable.emoticon_043);
        emoticon.put(":-p",R.drawable.emoticon_104);
    }
    
    /**
     * Base set. Keys must be lowercase because getDrawable lowercases its source before lookup,
     * and a key put twice keeps only its last value.
     */
    private void fillEmoticons(Map<String,Integer> emoticon) {
        emoticon.put(":)",R.drawable.emoticon_001);
        emoticon.put(":d",R.drawable.emoticon_002);
        emoticon.put(";)",R.drawable.emoticon_003);
        emoticon.put(":o",R.drawable.emoticon_004);
        emoticon.put(":b",R.drawable.emoticon_005);
        emoticon.put("(h)",R.drawable.emoticon_006);
        emoticon.put(":@",R.drawable.emoticon_007);
        emoticon.put(":$",R.drawable.emoticon_008);
        emoticon.put(":s",R.drawable.emoticon_009);
        emoticon.put(":(",R.drawable.emoticon_010);
        emoticon.put(":'(",R.drawable.emoticon_011);
        emoticon.put(":|",R.drawable.emoticon_012);
        emoticon.put("(6)",R.drawable.emoticon_013);
        emoticon.put("(a)",R.drawable.emoticon_014);
        emoticon.put("(l)",R.drawable.emoticon_015);
        emoticon.put("(u)",R.drawable.emoticon_016);
        emoticon.put("(m)",R.drawable.emoticon_017);
        emoticon.put("(@)",R.drawable.emoticon_018);
        emoticon.put("(&)",R.drawable.emoticon_019);
        emoticon.put("(s)",R.drawable.emoticon_020);
        emoticon.put("(*)",R.drawable.emoticon_021);
        emoticon.put("(~)",R.drawable.emoticon_022);
        emoticon.put("(8)",R.drawable.emoticon_023);
        emoticon.put("(e)",R.drawable.emoticon_024);
        emoticon.put("(f)",R.drawable.emoticon_025);
        emoticon.put("(w)",R.drawable.emoticon_026);
        emoticon.put("(o)",R.drawable.emoticon_027);
        emoticon.put("(k)",R.drawable.emoticon_028);
        emoticon.put("(g)",R.drawable.emoticon_029);
        emoticon.put("(^)",R.drawable.emoticon_030);
        emoticon.put("(p)",R.drawable.emoticon_031);
        emoticon.put("(i)",R.drawable.emoticon_032);
        emoticon.put("(c)",R.drawable.emoticon_033);
        emoticon.put("(t)",R.drawable.emoticon_034);
        emoticon.put("({)",R.drawable.emoticon_035);
        emoticon.put("(})",R.drawable.emoticon_036);
        emoticon.put("(b)",R.drawable.emoticon_037);
        emoticon.put("(d)",R.drawable.emoticon_038);
        emoticon.put("(z)",R.drawable.emoticon_039);
        emoticon.put("(x)",R.drawable.emoticon_040);
        emoticon.put("(y)",R.drawable.emoticon_041);
        emoticon.put("(n)",R.drawable.emoticon_042);
        emoticon.put(":[",R.drawable.emoticon_043);
        emoticon.put("(nnh)",R.drawable.emoticon_044);
        emoticon.put("(bus)",R.drawable.emoticon_045);
        emoticon.put("(#)",R.drawable.emoticon_046);
        emoticon.put("(r)",R.drawable.emoticon_047);
        emoticon.put(":-#",R.drawable.emoticon_048);
        emoticon.put("8o|",R.drawable.emoticon_049);
        emoticon.put("8-|",R.drawable.emoticon_050);
        emoticon.put("^o)",R.drawable.emoticon_051);
        emoticon.put(":-*",R.drawable.emoticon_052);
        emoticon.put("+o(",R.drawable.emoticon_053);
        emoticon.put("(sn)",R.drawable.emoticon_054);
        emoticon.put("(tu)",R.drawable.emoticon_055);
        emoticon.put("(pl)",R.drawable.emoticon_056);
        emoticon.put("(||)",R.drawable.emoticon_057);
        emoticon.put("(pi)",R.drawable.emoticon_058);
        emoticon.put("(so)",R.drawable.emoticon_059);
        emoticon.put("(au)",R.drawable.emoticon_060);
        emoticon.put("(ap)",R.drawable.emoticon_061);
        emoticon.put("(um)",R.drawable.emoticon_062);
        emoticon.put("(ip)",R.drawable.emoticon_063);
        emoticon.put("(co)",R.drawable.emoticon_064);
        emoticon.put("(mp)",R.drawable.emoticon_065);
        emoticon.put("(brb)",R.drawable.emoticon_066);
        emoticon.put("(st)",R.drawable.emoticon_067);
        emoticon.put("(yn)",R.drawable.emoticon_068);
        emoticon.put("(h5)",R.drawable.emoticon_069);
        emoticon.put("(mo)",R.drawable.emoticon_070);
        emoticon.put("(bah)",R.drawable.emoticon_071);
        emoticon.put("<o)",R.drawable.emoticon_075);
        emoticon.put("8-)",R.drawable.emoticon_076);
        emoticon.put("(wo)",R.drawable.emoticon_077);
        emoticon.put("*p*",R.drawable.emoticon_079);
        emoticon.put("('.')",R.drawable.emoticon_080);
        // The Java literal ";-\\" is three characters: a semicolon, a hyphen and a backslash.
        emoticon.put(";-\\",R.drawable.emoticon_082);
        emoticon.put(":-\\",R.drawable.emoticon_083);
        emoticon.put("(jk)",R.drawable.emoticon_084);
        emoticon.put("*s*",R.drawable.emoticon_085);
        emoticon.put("(j)",R.drawable.emoticon_086);
        emoticon.put("(v)",R.drawable.emoticon_087);
        emoticon.put(":8)",R.drawable.emoticon_088);
        emoticon.put("(lol)",R.drawable.emoticon_089);
        emoticon.put("(rotfl)",R.drawable.emoticon_090);
        emoticon.put("(ff)",R.drawable.emoticon_091);
        emoticon.put("(fm)",R.drawable.emoticon_092);
        emoticon.put(":'|",R.drawable.emoticon_093);
        emoticon.put(":]",R.drawable.emoticon_094);
        emoticon.put(":}",R.drawable.emoticon_095);
        emoticon.put("(boo)",R.drawable.emoticon_096);
        emoticon.put("*|",R.drawable.emoticon_097);
        emoticon.put("*\\",R.drawable.emoticon_098);
        emoticon.put(";@",R.drawable.emoticon_099);
        emoticon.put("(wm)",R.drawable.emoticon_100);
        emoticon.put("(xo)",R.drawable.emoticon_101);
        emoticon.put("(xx)",R.drawable.emoticon_103);
        emoticon.put("(xo)",R.drawable.emoticon_104);
        emoticon.put(":p",R.drawable.emoticon_104);
        emoticon.put("(pu)",R.drawable.emoticon_106);
        
    }
}
