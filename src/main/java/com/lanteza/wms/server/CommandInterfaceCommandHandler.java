/*
 * Keeps a registry that maps command names to ordered lists of ICommandInterfaceCommand handlers,
 * all guarded by one lock. Handlers can be registered directly or created by reflection from a
 * class name. Lookup returns the first handler in list order whose canHandle accepts the request.
 * The getters return copies, so callers never hold the live lists.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler {
   /**
    * The same name may map to several handlers, and duplicates are kept.
    */
   private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap();
   private Object lock = new Object();

   public void addCommand(String cmdName, String classname) {
      // An index of -1 always appends.
      this.addCommand(cmdName, classname, -1);
   }

   public void addCommand(String cmdName, ICommandInterfaceCommand handler) {
      this.addCommand(cmdName, handler, -1);
   }

   public void addCommand(String cmdName, String classname, int index) {
      ICommandInterfaceCommand handler = null;

      try {
         // Class.forName throws rather than returning null. Any loading or no-argument
         // construction failure is logged and registers nothing.
         Class commandClass = Class.forName(classname);
         if(commandClass == null) {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.equals("", 61 * 55) + classname);
         } else {
            handler = (ICommandInterfaceCommand)commandClass.newInstance();
            if(handler == null) {
               WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.equals("", -42 - 13) + classname);
            }
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(JSON.equals("", 52 - -18) + e.toString());
      }

      if(handler != null) {
         this.addCommand(cmdName, handler, index);
      }

   }

   public void addCommand(String cmdName, ICommandInterfaceCommand handler, int index) {
      synchronized(this.lock) {
         List list = (List)this.commandsByName.get(cmdName);
         if(list == null) {
            list = new ArrayList();
            this.commandsByName.put(cmdName, list);
         }

         // An index within the list inserts ahead of the existing entries. For [A, B], index 0
         // gives [C, A, B], while index 2 or 5 appends to give [A, B, C].
         if(index >= 0 && index < list.size()) {
            list.add(index, handler);
         } else {
            list.add(handler);
         }

      }
   }

   public Set<String> getCommandNames() {
      HashSet names = new HashSet();
      synchronized(this.lock) {
         // It returns a copy taken under the lock, so later registrations do not change it.
         names.addAll(this.commandsByName.keySet());
         return names;
      }
   }

   public List<ICommandInterfaceCommand> getCommands(String name) {
      ArrayList list = new ArrayList();
      synchronized(this.lock) {
         List commandHandlers = (List)this.commandsByName.get(name);
         if(commandHandlers != null) {
            list.addAll(commandHandlers);
         }

         return list;
      }
   }

   /**
    * It returns null if the name is unknown or no handler accepts the message.
    */
   public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage message) {
      ICommandInterfaceCommand retVal = null;
      synchronized(this.lock) {
         List commandHandlers = (List)this.commandsByName.get(name);
         if(commandHandlers != null) {
            Iterator iterator = commandHandlers.iterator();

            while(iterator.hasNext()) {
               ICommandInterfaceCommand commandHandler = (ICommandInterfaceCommand)iterator.next();
               boolean canHandle = false;

               try {
                  // canHandle runs while the lock is held, so registrations wait until the lookup
                  // finishes. A handler that throws is treated as declining, and the search moves
                  // to the next one.
                  canHandle = commandHandler.canHandle(message);
               } catch (Exception e) {
                  ;
               }

               if(canHandle) {
                  retVal = commandHandler;
                  break;
               }
            }
         }

         return retVal;
      }
   }
}
