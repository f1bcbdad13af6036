/*
 * Serves a line-based parsing protocol over TCP on the loopback address, binding the first free
 * port from 5000 and printing it as "PORT: n". Each trimmed line is a !load_grammar command,
 * !quit, or text to parse, and replies go to the shared out stream, flushed once per line.
 * loadGrammar must run first, since it sets the parser and tokenizer that parseString uses.
 */
package obtevio;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.objectbank.TokenizerFactory;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.trees.Tree;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class MyServer 
{
	Socket connection;
	BufferedWriter out;
	BufferedReader in;
	LexicalizedParser parser;
	TokenizerFactory<? extends HasWord> tokenizerFactory;
	String lang = "none";
	/**
	 * Directory holding the serialized grammar files, taken from args[0].
	 */
	String dirname;
	
	public void start(String[] args)
	{
		String line = "";
		dirname = args[0];
		try
		{
			// With count starting at 0, ports 5000 through 5030 are tried, and a failure at 5030
			// prints FAIL and exits.
			int port = 5000;
			int count = 0;
			while(true)
			{
				ServerSocket server;
				try
				{
					server = new ServerSocket(port, 100, InetAddress.getLoopbackAddress());
				} 
				catch(Exception e)
				{
					if(count == 30)
					{
						System.out.println("FAIL");
						System.exit(0);
					}
					port++;
					count++;
					continue;
				}
				System.out.println("PORT: " + port); 
				System.out.flush();
				
				while(true)
				{
					connection = server.accept();
					System.out.println("Accepted connection");
					in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
					out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "utf-8"));
					
					line = in.readLine();
					// Trimming precedes the !quit check, so surrounding whitespace still matches,
					// and end of stream ends the session the same way.
					while(line != null && !(line = line.trim()).equals("!quit"))
					{
						processLine(line);
						
						// returnMessage only buffers, so this flush sends each reply before the
						// next read.
						out.flush();
						line = in.readLine();
					}
					// performExit calls System.exit, so the accept loop never serves a second
					// client.
					performExit();
				}
			}
		} 
		catch (IOException e) 
		{
			System.out.println("Read: " + line);
			e.printStackTrace();
		}
	}
	
	private void processLine(String line)
	{
		// The argument starts at index 14, skipping one separator character, so "!load_grammar
		// german" yields "german".
		if(line.length() > 13 && line.substring(0, 13).equals("!load_grammar"))
		{
			loadGrammar(line.substring(14));
			return;
		}
		parseString(line);
	}
	
	private void loadGrammar(String lang)
	{
		String gramfile;
		String wm;
		System.out.println(System.getProperty("user.dir"));
		
		// For an unrecognized name, lang is still recorded, but no reply is sent and any earlier
		// parser stays in use.
		this.lang = lang;
		if(lang.equals("english"))
		{
			gramfile = dirname + "/englishPCFG.ser.gz";
          	wm = "edu.stanford.nlp.parser.lexparser.EnglishUnknownWordModelTrainer";
		}
		else if(lang.equals("german"))
		{
			gramfile = dirname + "/germanFactored.ser.gz";
            wm = "edu.stanford.nlp.parser.lexparser.GermanUnknownWordModelTrainer";
		}
		else if(lang.equals("chinese"))
		{
			gramfile = dirname + "/chineseFactored.ser.gz";
            wm = "edu.stanford.nlp.parser.lexparser.ChineseUnknownWordModelTrainer";
            
		}
		else if(lang.equals("portuguese"))
		{
			gramfile = dirname + "/cintil.ser.gz";
			wm = "edu.stanford.nlp.parser.lexparser.BaseUnknownWordModelTrainer";
            
		}
		else
		{
			return;
		}
		
        parser = LexicalizedParser.loadModel(gramfile);
        parser.setOptionFlags(new String[]{"-outputFormat", "penn,oneline"});
        parser.setOptionFlags(new String[]{"-maxLength", "70"});
        parser.setOptionFlags(new String[]{"-uwModelTrainer", wm});
       
        // The tokenizer comes from the loaded grammar's language pack, so it matches that
        // language.
        tokenizerFactory = parser.getOp().tlpParams.treebankLanguagePack().getTokenizerFactory();
		returnMessage("loaded.");
	}
	
	private void parseString(String line)
	{
		try
		{

			// Before any grammar loads, tokenizerFactory is null. On any exception here an empty line
			// is sent.
			List<? extends HasWord> words = tokenizerFactory.getTokenizer(new StringReader(line)).tokenize();
			Tree parse = parser.apply(words);
			returnMessage(parse.pennString());
		} 
		catch (Exception e)
		{

			returnMessage("");
		}
	}
	
	private void performExit()
	{
		try 
		{
			returnMessage("Exiting.");
	        out.flush();
	        connection.close();
		    in.close();
	        out.close();
	        connection.close();
		} 
		catch (Exception e) 
		{
			System.out.println("Error shutting down");
			System.out.flush();
		}
		System.exit(0);
	}
	
	/**
	 * Appends a newline so every reply is one line; write errors are printed rather than thrown.
	 */
	public void returnMessage(String msg)
	{
		try
		{
			out.write(msg + "\n");
		}
		catch(Exception e)
		{
			System.out.println("Error while writing out to socket stream");
		}
	}
	
}
