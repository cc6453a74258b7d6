/*
 * Decides whether a request URI falls under the filter, using lists read from comma-separated
 * config entries. init splits the include and exclude values and appends each trimmed entry.
 * isTargetUri rejects a URI that matches any exclude entry and accepts it only if some include
 * entry matches. Entries with wildcard syntax go through AntPathMatcher; other entries must equal
 * the URI exactly.
 */
package hmon.agent.filter.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.AntPathMatcher;

public class DefaultUriPatternChecker implements UriPatternChecker{
	
	private AntPathMatcher matcher = new AntPathMatcher();
	private List<String> includePatterns = new ArrayList<String>();
	private List<String> excludePatterns = new ArrayList<String>();
	
	public void appendIncludePatterns(String... patterns){
		if(isNotEmptyArray(patterns)){
			appendPatterns(this.includePatterns, patterns);
		}
	}
	public void appendExcludePatterns(String... patterns){
		if(isNotEmptyArray(patterns)){
			appendPatterns(this.excludePatterns, patterns);
		}
	}
	private boolean isNotEmptyArray(String[] patterns){
		return (patterns != null && patterns.length > 0);
	}
	private void appendPatterns(List<String> patternList, String[] patterns){
		for(String pattern : patterns){
			patternList.add(pattern.trim());
		}
	}
	
	@Override
	public boolean isTargetUri(String uri){
		if(isExistInPatterns(this.excludePatterns, uri)) return false;
		return isExistInPatterns(this.includePatterns, uri);
	}
	private boolean isExistInPatterns(List<String> patterns, String uri){
		// No include patterns means no URI is ever a target.
		if(patterns.size() == 0) return false;
		boolean match = false;
		for(String pattern : patterns){
			if(matcher.isPattern(pattern)){
				// Matches are or-ed across all entries, so a single hit among several patterns is
				// enough.
				match = matcher.match(pattern, uri) || match;
			}
			else{
				match = pattern.equals(uri) || match;
			}
		}
		return match;
	}
	@Override
	public void init(Map<String, String> configDatas) {
		final String includePatterns = configDatas.get("hmon.uri.includes");
		if(includePatterns != null && includePatterns.trim().length() >0){
			String[] patterns = includePatterns.split("[,]");
			appendIncludePatterns(patterns);
		}
		
		final String excludePatterns = configDatas.get("hmon.uri.excludes");
		if(excludePatterns != null && excludePatterns.trim().length() >0){
			String[] patterns = excludePatterns.split("[,]");
			appendExcludePatterns(patterns);
		}
		
	}
}
